/*
 * Reads the three certificate rules from storage, logs them, and pushes each one to the Knox
 * CertificatePolicy.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;
import com.sec.enterprise.knox.certificate.CertificatePolicy;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Applies the stored certificate policy to Knox.
 */
public class KnoxCertificatePolicyProcessor {
    private final KnoxCertificatePolicyStorage storage;
    private final CertificatePolicy certificatePolicy;
    private final Logger logger;

    @Inject
    public KnoxCertificatePolicyProcessor(final KnoxCertificatePolicyStorage storage,
                                          final CertificatePolicy certificatePolicy, final Logger logger) {
        this.storage = storage;
        this.certificatePolicy = certificatePolicy;
        this.logger = logger;
    }

    /**
     * Every rule is applied, the device's default for one not stored; false when Knox refuses one.
     */
    public boolean apply() {
        // Each value is read once, so the values logged are exactly the ones applied.
        final boolean validation = storage.isValidationAtInstallEnabled();
        final boolean userRemoval = storage.isUserRemovalAllowed();
        final boolean failureNotification = storage.isFailureNotificationEnabled();
        logger.info("[KnoxCertificatePolicyProcessor][apply] validationAtInstall=%s userRemoval=%s failureNotification=%s",
                validation, userRemoval, failureNotification);
        // The non-short-circuit & makes all three calls run even after one returns false, so a
        // refused rule does not stop the others. For example, results of false, true, true still
        // apply the last two rules and return false.
        return certificatePolicy.enableCertificateValidationAtInstall(validation)
                & certificatePolicy.allowUserRemoveCertificates(userRemoval)
                & certificatePolicy.enableCertificateFailureNotification(failureNotification);
    }
}
