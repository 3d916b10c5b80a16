package com.sec.enterprise.knox.certificate;

import java.util.Set;
import java.util.TreeSet;

import javax.inject.Singleton;

/**
 * Stand-in for the Knox SDK's certificate policy (Samsung's vendor SDK, not served): the device's
 * certificate rules, in memory, and the broadcast it sends when a certificate fails. One per agent
 * start (the run's device).
 */
@Singleton
public class CertificatePolicy {
    public static final String ACTION_CERTIFICATE_FAILURE = "edm.intent.certificate.action.certificate.failure";
    public static final String EXTRA_CERTIFICATE_FAILURE_MODULE = "certificate_failure_module";
    public static final String EXTRA_CERTIFICATE_FAILURE_MESSAGE = "certificate_failure_message";

    private boolean validationAtInstall;
    private boolean userRemovalAllowed = true;
    private boolean failureNotification;
    private final Set<String> revocationChecks = new TreeSet<>();
    private final Set<String> ocspChecks = new TreeSet<>();

    public boolean enableCertificateValidationAtInstall(final boolean enable) {
        validationAtInstall = enable;
        return changed();
    }

    public boolean allowUserRemoveCertificates(final boolean allow) {
        userRemovalAllowed = allow;
        return changed();
    }

    public boolean enableCertificateFailureNotification(final boolean enable) {
        failureNotification = enable;
        return changed();
    }

    /**
     * Revocation and OCSP checks are per app package; "*" stands for every app.
     */
    public boolean enableRevocationCheck(final String packageName) {
        revocationChecks.add(packageName);
        return changed();
    }

    public boolean disableRevocationCheck(final String packageName) {
        revocationChecks.remove(packageName);
        return changed();
    }

    public boolean enableOcspCheck(final String packageName) {
        ocspChecks.add(packageName);
        return changed();
    }

    public boolean disableOcspCheck(final String packageName) {
        ocspChecks.remove(packageName);
        return changed();
    }

    private boolean changed() {
        System.out.println("[device] Knox certificate policy: validationAtInstall=" + validationAtInstall
                + " userRemoval=" + userRemovalAllowed + " failureNotification=" + failureNotification
                + " revocationCheck=" + revocationChecks + " ocspCheck=" + ocspChecks);
        // Every setter answers true, unlike Knox, which answers false when the policy could not be
        // applied.
        return true;
    }
}
