/*
 * Reads the revocation and OCSP flags from storage and sets each one in Knox for all apps.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;
import com.sec.enterprise.knox.certificate.CertificatePolicy;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Applies the stored revocation settings to Knox, for every app.
 */
public class KnoxCertificateRevocationPolicyProcessor {
    /**
     * Passed as the app identifier to every CertificatePolicy call, so the settings cover every
     * app.
     */
    static final String ALL_APPS = "*";

    private final KnoxCertificateRevocationStorage storage;
    private final CertificatePolicy certificatePolicy;
    private final Logger logger;

    @Inject
    public KnoxCertificateRevocationPolicyProcessor(final KnoxCertificateRevocationStorage storage,
                                                    final CertificatePolicy certificatePolicy, final Logger logger) {
        this.storage = storage;
        this.certificatePolicy = certificatePolicy;
        this.logger = logger;
    }

    /**
     * OCSP is one way of checking revocation, so it is on only with the revocation check; false
     * when Knox refuses a setting.
     */
    public boolean apply() {
        final boolean revocation = storage.isRevocationCheckEnabled();
        // With revocation off, the stored OCSP flag is not read and OCSP is disabled. For example,
        // revocation off with OCSP stored as on gives ocsp=false.
        final boolean ocsp = revocation && storage.isOcspCheckEnabled();
        logger.info("[KnoxCertificateRevocationPolicyProcessor][apply] revocationCheck=%s ocspCheck=%s", revocation, ocsp);
        final boolean revocationApplied = revocation ? certificatePolicy.enableRevocationCheck(ALL_APPS)
                : certificatePolicy.disableRevocationCheck(ALL_APPS);
        // Both results are held in variables before they are combined, so the OCSP call runs even
        // when the revocation call failed.
        final boolean ocspApplied = ocsp ? certificatePolicy.enableOcspCheck(ALL_APPS)
                : certificatePolicy.disableOcspCheck(ALL_APPS);
        return revocationApplied && ocspApplied;
    }
}
