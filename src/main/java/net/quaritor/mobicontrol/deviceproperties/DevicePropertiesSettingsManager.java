/*
 * Copies the device property settings to a backup store and back, and leaves the list handling to
 * BackupStorage.
 */
package net.quaritor.mobicontrol.deviceproperties;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.agent.backup.BackupStorage;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;

/**
 * The device's custom properties, kept in the settings as DeviceProperties.Property0, Property1, ...
 */
public class DevicePropertiesSettingsManager {
    /**
     * The same key goes to both saveList and restoreList, so backup and restore address the same
     * setting list.
     */
    private static final SettingKey PROPERTY = SettingKey.create("DeviceProperties", "Property");

    private final SecureStorage storage;

    @Inject
    public DevicePropertiesSettingsManager(final SecureStorage storage) {
        this.storage = storage;
    }

    public void backup(final BackupStorage backupStorage) {
        backupStorage.saveList(storage, PROPERTY);
    }

    public void restore(final BackupStorage backupStorage) {
        backupStorage.restoreList(storage, PROPERTY);
    }
}
