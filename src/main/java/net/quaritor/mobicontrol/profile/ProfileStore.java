/*
 * Hands backup and restore of the stored profile list to BackupStorage, always under the same
 * PROFILE key in the injected SecureStorage.
 */
package net.quaritor.mobicontrol.profile;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.agent.backup.BackupStorage;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;

/**
 * The profiles installed on the device, kept in the settings as Profiles.Profile0, Profile1, ...
 */
public class ProfileStore {
    private static final SettingKey PROFILE = SettingKey.create("Profiles", "Profile");

    private final SecureStorage storage;

    @Inject
    public ProfileStore(final SecureStorage storage) {
        this.storage = storage;
    }

    public void backup(final BackupStorage backupStorage) {
        // Backup and restore pass the same storage and key, so a restore writes the list back to
        // where backup read it.
        backupStorage.saveList(storage, PROFILE);
    }

    public void restore(final BackupStorage backupStorage) {
        backupStorage.restoreList(storage, PROFILE);
    }
}
