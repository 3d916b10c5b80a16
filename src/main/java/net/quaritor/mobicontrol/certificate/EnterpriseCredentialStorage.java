/*
 * Adapts the CertificateInstaller interface to a CertificateStorageProxy built from the injected
 * context. Install and remove pass the certificate type as the enum's string form and turn an
 * EnterpriseServiceException into a logged false result. The installed check passes straight
 * through to the proxy.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.enterprise.certificate.CertificateStorageProxy;
import net.quaritor.mobicontrol.enterprise.exception.EnterpriseServiceException;
import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * This implementation of the {@link CertificateInstaller} invokes the Enterprise API
 * to install certificates on SOTI MDM devices.
 */
public class EnterpriseCredentialStorage implements CertificateInstaller {
    private static final String TAG = EnterpriseCredentialStorage.class.getSimpleName();

    private final CertificateStorageProxy enterpriseStorage;

    private final Logger logger;

    @Inject
    public EnterpriseCredentialStorage(@NotNull final Context context,
                                       @NotNull final Logger logger) {
        this.enterpriseStorage = new CertificateStorageProxy(context);
        this.logger = logger;
    }

    @Override
    public boolean installCertificate(final String alias, final byte[] derArray, final CertificateType certificateType, final String password) {
        // Stays false if the proxy throws, so callers see a failure instead of an exception.
        boolean result = false;

        try {
            result = enterpriseStorage.installCertificate(String.valueOf(certificateType), derArray, password, alias);
        } catch (EnterpriseServiceException e) {
            logger.error("[%s][installCertificate] Failed adding certificate, err=%s", TAG, e);
        }

        return result;
    }

    @Override
    public boolean removeCertificate(final String certificateIdentifier, final boolean isRootCertificate) {
        boolean result = false;
        // The proxy call needs a type. Root certificates are removed as CERT entries and every
        // other certificate as PKCS12.
        final CertificateType type = isRootCertificate ? CertificateType.CERT : CertificateType.PKCS12;

        try {
            result = enterpriseStorage.removeCertificate(String.valueOf(type), certificateIdentifier);
        } catch (EnterpriseServiceException e) {
            logger.error("[%s][removeCertificate] Failed removing certificate, err=%s", TAG, e);
        }

        return result;
    }

    @Override
    public boolean isCertificateInstalled(final String alias) {
        // There is no exception handling here. The result is whatever the proxy reports for the
        // alias.
        return enterpriseStorage.isCertificateInstalled(alias);
    }
}
