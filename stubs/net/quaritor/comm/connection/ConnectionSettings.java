package net.quaritor.comm.connection;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.agent.backup.BackupStorage;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.settings.SettingValue;

/**
 * Stand-in for the comm library's connection settings (the maker's library, not served): the
 * agent's connection values, kept in the settings' Connection section and loaded into memory.
 */
@Singleton
public class ConnectionSettings {
    /**
     * The deployment servers, comma-separated; the first is the server address.
     */
    public static final SettingKey CONNECTION_KEY = SettingKey.create("Connection", "DeploymentServers");
    private static final SettingKey SITE_NAME = SettingKey.create("Connection", "SiteName");
    private static final SettingKey DEVICE_CLASS = SettingKey.create("Connection", "DeviceClass");
    private static final SettingKey AGENT_NAME = SettingKey.create("Connection", "AgentName");
    private static final SettingKey REMOTE_ACCESS = SettingKey.create("Connection", "RemoteAccess");
    private static final SettingKey[] KEYS = {CONNECTION_KEY, SITE_NAME, DEVICE_CLASS, AGENT_NAME, REMOTE_ACCESS};

    private final SecureStorage storage;
    private final Map<SettingKey, String> values = new HashMap<>();
    private final Map<SettingKey, String> currentBackup = new HashMap<>();

    @Inject
    public ConnectionSettings(final SecureStorage storage) {
        this.storage = storage;
        load();
    }

    /**
     * Reads the stored values into memory.
     */
    public synchronized void load() {
        values.clear();
        for (final SettingKey key : KEYS) {
            final Optional<String> value = storage.getValue(key).getString();
            if (value.isPresent()) {
                values.put(key, value.get());
            }
        }
    }

    public synchronized void clear() {
        values.clear();
    }

    public synchronized Optional<String> getServerAddress() {
        final List<String> servers = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(Strings.nullToEmpty(values.get(CONNECTION_KEY)));
        return servers.isEmpty() ? Optional.<String>absent() : Optional.of(servers.get(0));
    }

    public synchronized Optional<String> getSiteName() {
        return Optional.fromNullable(values.get(SITE_NAME));
    }

    public synchronized Optional<String> getDeviceClass() {
        return Optional.fromNullable(values.get(DEVICE_CLASS));
    }

    public synchronized Optional<String> getAgentName() {
        return Optional.fromNullable(values.get(AGENT_NAME));
    }

    public synchronized boolean isRemoteAccessEnabled() {
        return Boolean.parseBoolean(values.get(REMOTE_ACCESS));
    }

    public synchronized void setRemoteAccessEnabled(final boolean enabled) {
        values.put(REMOTE_ACCESS, String.valueOf(enabled));
        storage.setValue(REMOTE_ACCESS, SettingValue.of(enabled));
    }

    public synchronized void backup(final BackupStorage backupStorage) {
        for (final SettingKey key : KEYS) {
            backupStorage.save(storage, key);
        }
    }

    /**
     * Writes the backed-up values; a value the backup lacks is taken from the current snapshot.
     */
    public synchronized void restore(final BackupStorage backupStorage) {
        for (final SettingKey key : KEYS) {
            if (!backupStorage.restore(storage, key) && currentBackup.containsKey(key)) {
                storage.setValue(key, SettingValue.of(currentBackup.get(key)));
            }
        }
        load();
    }

    /**
     * Snapshots the current values before a restore.
     */
    public synchronized void backupCurrent() {
        currentBackup.clear();
        currentBackup.putAll(values);
    }

    /**
     * Removes the stored values, so that the restore replaces them whole.
     */
    public synchronized void prepareRestore() {
        for (final SettingKey key : KEYS) {
            storage.removeValue(key);
        }
    }

    public synchronized void clearCurrentBackup() {
        currentBackup.clear();
    }
}
