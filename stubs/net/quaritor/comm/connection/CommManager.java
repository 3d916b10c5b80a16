package net.quaritor.comm.connection;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.agent.backup.BackupStorage;
import net.quaritor.mobicontrol.settings.SecureStorage;

/**
 * Stand-in for the comm library's manager of deployment servers (the maker's library, not
 * served): the servers come from {@link ConnectionSettings#CONNECTION_KEY}; the server
 * information is what the server last reported.
 */
@Singleton
public class CommManager {
    private final SecureStorage storage;
    private ServerInfo serverInfo = new ServerInfo(Optional.<ServerVersion>absent());

    @Inject
    public CommManager(final SecureStorage storage) {
        this.storage = storage;
    }

    public boolean hasDeploymentServers() {
        return !storage.getValue(ConnectionSettings.CONNECTION_KEY).getString().or("").trim().isEmpty();
    }

    public synchronized ServerInfo getServerInfo() {
        return serverInfo;
    }

    public synchronized void clear() {
        serverInfo = new ServerInfo(Optional.<ServerVersion>absent());
    }

    public void backup(final BackupStorage backupStorage) {
        backupStorage.save(storage, ConnectionSettings.CONNECTION_KEY);
    }

    public void restore(final BackupStorage backupStorage) {
        backupStorage.restore(storage, ConnectionSettings.CONNECTION_KEY);
    }
}
