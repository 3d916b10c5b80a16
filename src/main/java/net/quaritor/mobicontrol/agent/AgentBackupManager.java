/*
 * Saves and restores agent settings through one BackupStorage by passing it to the comm manager,
 * connection settings, root certificate manager, profile store and device properties manager. Both
 * directions visit these five in the same order. Restore first snapshots the current connection
 * settings, and the finally block discards that snapshot even when a restore step throws.
 */
package net.quaritor.mobicontrol.agent;

import com.google.inject.Inject;

import net.quaritor.comm.connection.CommManager;
import net.quaritor.comm.connection.ConnectionSettings;
import net.quaritor.mobicontrol.agent.backup.BackupStorage;
import net.quaritor.mobicontrol.deviceproperties.DevicePropertiesSettingsManager;
import net.quaritor.mobicontrol.profile.ProfileStore;
import net.quaritor.mobicontrol.util.Base64Codec;
import net.quaritor.ssl.RootCertificateManager;

public class AgentBackupManager {

    private final RootCertificateManager certificateManager;
    private final CommManager commManager;
    private final ConnectionSettings connectionSettings;
    private final ProfileStore profileStore;
    private final DevicePropertiesSettingsManager dataBackup;

    @Inject
    public AgentBackupManager(final RootCertificateManager certificateManager, final CommManager commManager, final ConnectionSettings connectionSettings, final ProfileStore profileStore,
                              final DevicePropertiesSettingsManager devicePropertiesSettingsManager) {
        this.certificateManager = certificateManager;
        this.commManager = commManager;
        this.connectionSettings = connectionSettings;
        this.profileStore = profileStore;
        this.dataBackup = devicePropertiesSettingsManager;
    }

    public void backupSettings(final BackupStorage backupStorage) {
        commManager.backup(backupStorage);
        connectionSettings.backup(backupStorage);
        certificateManager.backup(backupStorage);
        profileStore.backup(backupStorage);
        dataBackup.backup(backupStorage);
    }

    public void restoreSettings(final BackupStorage backupStorage) {
        // Snapshot taken before any step can change connection settings; it is cleared in the
        // finally block whether or not the restore succeeds.
        connectionSettings.backupCurrent();

        try {
            // prepareRestore runs only when a server address is already set; an absent address is
            // passed to the emptiness check as null.
            if (!Base64Codec.isEmpty(connectionSettings.getServerAddress().orNull())) {
                connectionSettings.prepareRestore();
            }

            // Each component reads its own data from the shared storage; an exception here skips
            // the remaining components but still clears the snapshot.
            commManager.restore(backupStorage);
            connectionSettings.restore(backupStorage);
            certificateManager.restore(backupStorage);
            profileStore.restore(backupStorage);
            dataBackup.restore(backupStorage);
        } finally {
            connectionSettings.clearCurrentBackup();
        }
    }
}
