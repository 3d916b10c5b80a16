/*
 * Installs, removes and looks up certificates on Sony devices through
 * SonyCertConfigurationWrapper, turning its integer result codes into booleans and log lines.
 * PKCS12 and CERT types go to separate wrapper calls, and any other type fails without calling the
 * wrapper. Overloads without a usage fall back to USAGE_VPN_AND_APPS, while SonyCertificateManager
 * calls the usage-aware ones directly.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the {@link CertificateInstaller} for the Sony devices
 */
public class SonyCredentialStorageManager implements CertificateInstaller {

    private final SonyCertConfigurationWrapper credentialStorage;
    private final Logger logger;

    @Inject
    public SonyCredentialStorageManager(@NotNull final SonyCertConfigurationWrapper credentialStorage,
                                        @NotNull final Logger logger) {
        this.credentialStorage = credentialStorage;
        this.logger = logger;
    }

    @Override
    public boolean installCertificate(final String alias,
                                      final byte[] derArray,
                                      final CertificateType certificateType,
                                      final String password) {

        boolean result = false;

        logger.info("[SonyCredentialStorageManager][installCertificate] Installing certificate: %s", alias);
        // In this interface overload the usage is fixed to USAGE_VPN_AND_APPS, and an unknown type
        // is logged directly rather than through logInstallationResult.
        if (certificateType == CertificateType.PKCS12) {
            result = installPkcs12Certificate(alias, derArray, password, CertificateUsage.USAGE_VPN_AND_APPS);
        } else if (certificateType == CertificateType.CERT) {
            result = installDerCertificate(alias,derArray, CertificateUsage.USAGE_VPN_AND_APPS);
        } else {
            logger.error("[SonyCredentialStorageManager][installCertificate] Unknown certificate type: %s", certificateType);
            result = false;
        }

        return result;
    }

    /**
     * Usage-aware overload that SonyCertificateManager calls. The usage value is handed to the
     * wrapper for both certificate types.
     */
    public boolean installCertificate(final String alias,
                                      final byte[] derArray,
                                      final CertificateType certificateType,
                                      final String password,
                                      final CertificateUsage usage) {
        logger.info("[SonyCredentialStorageManager][installCertificate] Installing certificate: %s to %s", alias, usage);

        boolean result = false;

        if (certificateType == CertificateType.PKCS12) {
            result = installPkcs12Certificate(alias, derArray, password, usage);
        } else if (certificateType == CertificateType.CERT) {
            result = installDerCertificate(alias,derArray, usage);
        } else {
            // -1000 marks an unknown certificate type
            logInstallationResult(-1000);
            result = false;
        }

        return result;
    }
    private boolean installPkcs12Certificate(final String alias,
                                             final byte[] derArray,
                                             final String password,
                                             final CertificateUsage usage) {
        // Only a code of 0 counts as success. Every other code, including unlisted ones, is logged
        // and returns false.
        final int code = credentialStorage.installPkcs12Certificate(
                derArray, alias, password, usage.getValue());
        logInstallationResult(code);
        return (code == 0);
    }

    private boolean installDerCertificate(final String alias, final byte[] derArray, final CertificateUsage usage) {
        // The wrapper's DER call receives only the bytes and the usage value, so here the alias
        // appears only in the caller's log line.
        final int code = credentialStorage.installDerCertificate(derArray, usage.getValue());
        logInstallationResult(code);
        return (code == 0);
    }

    @Override
    public boolean removeCertificate(final String alias, final boolean isRootCertificate) {
        logger.info("[SonyCredentialStorageManager][removeCertificate] deleting %s | is CA: %s", alias, isRootCertificate);

        boolean isDeleted;
        // The numeric arguments go to the wrapper unchanged. Root certificates need a single call.
        if (isRootCertificate) {
            isDeleted = credentialStorage.removeCertificate(0, 0, alias);
        } else {
            // The non-short-circuit | makes both calls run even when the first succeeds. The
            // result is true if either call removed the alias; for example, false | true gives
            // true.
            isDeleted = credentialStorage.removeCertificate(2, 0, alias)
                    | credentialStorage.removeCertificate(1, 0, alias);

            // The result of this third call is ignored, so it cannot change isDeleted.
            credentialStorage.removeCertificate(2, 2, alias);
        }

        logger.info("[SonyCredentialStorageManager][removeCertificate] deleting success: %s", isDeleted);

        return isDeleted;
    }

    @Override
    public boolean isCertificateInstalled(final String alias) {
        // Delegates with USAGE_VPN_AND_APPS, so interface callers only look at that usage's lists.
        return isCertificateInstalled(alias, CertificateUsage.USAGE_VPN_AND_APPS);
    }

    public boolean isCertificateInstalled(final String alias, final CertificateUsage usage) {
        logger.info("[SonyCredentialStorageManager][isCertificateInstalled] alias: %s | usage: %s", alias, usage);

        // The code from mapUsageToCode decides which lists are searched. When it is not 2, the
        // first list is checked, and the second list is checked whenever the first had no match.
        // For a code of 2, only the second list is searched.
        final int code = credentialStorage.mapUsageToCode(usage);

        boolean found = false;

        if (code != 2) {
            found = credentialStorage.listCertificates(0, code).contains(alias);
        }
        if (!found) {
            found = credentialStorage.listCertificates(2, code).contains(alias);
        }

        logger.info("[SonyCredentialStorageManager][isCertificateInstalled] is found: %s", found);
        return found;
    }

    /**
     * Only logs the wrapper code and never changes the result. Codes other than -3 to 0 and -1000
     * go to the default branch.
     */
    private void logInstallationResult(final int responseCode) {
        switch (responseCode) {
            case -3:
                logger.warn("[SonyCredentialStorageManager][logCertificateInstallationResult] user cancelled installation");
                break;
            case -2:
                logger.warn("[SonyCredentialStorageManager][logCertificateInstallationResult] keystore locked");
                break;
            case -1:
                logger.error("[SonyCredentialStorageManager][logCertificateInstallationResult] failed to install certificate");
                break;
            case -1000:
                logger.error("[SonyCredentialStorageManager][logCertificateInstallationResult] unknown certificate type");
                break;
            case 0:
                logger.info("[SonyCredentialStorageManager][logCertificateInstallationResult] successfully installed");
                break;
            default:
                logger.error("[SonyCredentialStorageManager][logCertificateInstallationResult] unknown response: %d", responseCode);
                break;
        }
    }
}
