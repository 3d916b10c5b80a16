/*
 * Forwards certificate install, removal and lookup to the enterprise certificate service that the
 * constructor binds.
 */
package net.quaritor.mobicontrol.enterprise.certificate;

import android.content.Context;

import net.quaritor.enterprise.service.EnterpriseCertificateService;
import net.quaritor.mobicontrol.enterprise.exception.EnterpriseServiceException;

/**
 * The agent's side of the device's enterprise service for certificates: calls go to the service
 * bound for the app, and the service's failures come back as {@link EnterpriseServiceException}.
 */
public class CertificateStorageProxy {
    private final EnterpriseCertificateService service;

    public CertificateStorageProxy(final Context context) {
        // The binding happens once per proxy, and every call afterwards uses this service.
        service = EnterpriseCertificateService.bind(context);
    }

    /**
     * @param type the certificate type's name (CERT or PKCS12)
     */
    public boolean installCertificate(final String type, final byte[] data, final String password, final String alias)
            throws EnterpriseServiceException {
        try {
            return service.installCertificate(type, data, password, alias);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new EnterpriseServiceException("install of " + alias + " failed", e);
        }
    }

    public boolean removeCertificate(final String type, final String alias) throws EnterpriseServiceException {
        try {
            return service.removeCertificate(type, alias);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new EnterpriseServiceException("removal of " + alias + " failed", e);
        }
    }

    /**
     * Unlike the other calls, the lookup declares no checked exception, so anything the service
     * throws reaches the caller unwrapped.
     */
    public boolean isCertificateInstalled(final String alias) {
        return service.isCertificateInstalled(alias);
    }
}
