/*
 * Reads three boolean Knox certificate rules from secure storage under one section, each with its
 * own fallback.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;

/**
 * The Knox certificate policy the server stored (section KnoxCertificatePolicy); a rule it did
 * not store reads as the device's default.
 */
public class KnoxCertificatePolicyStorage {
    static final String SECTION = "KnoxCertificatePolicy";

    private final SecureStorage storage;

    @Inject
    public KnoxCertificatePolicyStorage(final SecureStorage storage) {
        this.storage = storage;
    }

    public boolean isValidationAtInstallEnabled() {
        return read("ValidateAtInstall", false);
    }

    public boolean isUserRemovalAllowed() {
        // User removal falls back to allowed; the other two rules fall back to disabled.
        return read("AllowUserRemoval", true);
    }

    public boolean isFailureNotificationEnabled() {
        return read("FailureNotification", false);
    }

    private boolean read(final String key, final boolean deviceDefault) {
        // When no boolean is present for the key, the fallback passed in is returned.
        return storage.getValue(SettingKey.create(SECTION, key)).getBoolean().or(deviceDefault);
    }
}
