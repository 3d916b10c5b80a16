/*
 * Reads two switches from the secure settings store under one section: whether certificate
 * revocation checking is on, and whether OCSP is used for it.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;

/**
 * The certificate revocation settings the server stored (section KnoxCertificateRevocation); none
 * stored reads as no check.
 */
public class KnoxCertificateRevocationStorage {
    static final String SECTION = "KnoxCertificateRevocation";

    private final SecureStorage storage;

    @Inject
    public KnoxCertificateRevocationStorage(final SecureStorage storage) {
        this.storage = storage;
    }

    public boolean isRevocationCheckEnabled() {
        // Each call reads the store again, so a value stored later is seen on the next call; an
        // absent value reads as false.
        return storage.getValue(SettingKey.create(SECTION, "Enabled")).getBoolean().or(false);
    }

    public boolean isOcspCheckEnabled() {
        return storage.getValue(SettingKey.create(SECTION, "Ocsp")).getBoolean().or(false);
    }
}
