/*
 * Reads two boolean flags from SecureStorage under the Encryption section; it never writes them,
 * and an absent value reads as false.
 */
package net.quaritor.mobicontrol.am;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;

/**
 * The storage encryption the server asked for: required by policy, or pending until the device
 * can encrypt.
 */
public class EncryptionSettingsStorage {
    /**
     * Whatever sets these flags must use the same section and key names.
     */
    static final SettingKey REQUIRED = SettingKey.create("Encryption", "Required");
    static final SettingKey PENDING = SettingKey.create("Encryption", "Pending");

    private final SecureStorage storage;

    @Inject
    public EncryptionSettingsStorage(final SecureStorage storage) {
        this.storage = storage;
    }

    public boolean isEncryptionRequired() {
        return storage.getValue(REQUIRED).getBoolean().or(false);
    }

    public boolean isEncryptionPending() {
        return storage.getValue(PENDING).getBoolean().or(false);
    }
}
