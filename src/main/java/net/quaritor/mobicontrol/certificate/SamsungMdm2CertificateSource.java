/*
 * Implements the installer on an android.app.enterprise SecurityPolicy. Installation and removal
 * pass straight through with the type's name. The presence check lists every installed certificate
 * and recomputes the agent's alias for each one, comparing that alias with the one asked for.
 */
package net.quaritor.mobicontrol.certificate;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.SecurityPolicy;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.security.cert.CertificateEncodingException;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Installs through the Samsung MDM 2 security policy: a certificate goes in under its alias and
 * type, and comes out by them.
 */
public class SamsungMdm2CertificateSource implements CertificateInstaller {
    protected final SecurityPolicy securityPolicy;
    protected final Logger logger;

    @Inject
    public SamsungMdm2CertificateSource(final SecurityPolicy securityPolicy, final Logger logger) {
        this.securityPolicy = securityPolicy;
        this.logger = logger;
    }

    @Override
    public boolean installCertificate(final String alias, final byte[] derArray, final CertificateType certificateType,
                                      final String password) {
        // The policy takes its arguments in a different order: type name, data, alias, password.
        return securityPolicy.installCertificate(certificateType.asString(), derArray, alias, password);
    }

    /**
     * A root certificate was installed as CERT, any other as PKCS12.
     */
    @Override
    public boolean removeCertificate(final String certificateIdentifier, final boolean isRootCertificate) {
        final CertificateType type = isRootCertificate ? CertificateType.CERT : CertificateType.PKCS12;
        return securityPolicy.removeCertificate(certificateIdentifier, type.asString());
    }

    @Override
    public boolean isCertificateInstalled(final String alias) {
        return findInstalled(alias).isPresent();
    }

    /**
     * The installed certificate whose alias (as the agent names certificates) is the given one.
     */
    protected Optional<CertificateInfo> findInstalled(final String alias) {
        // Every installed certificate is re-encoded and parsed on each call, so the cost grows
        // with the number installed; the first alias match is returned.
        for (final CertificateInfo info : securityPolicy.getInstalledCertificates()) {
            try {
                // The password plays no part, because encoded certificate data parses as X.509
                // before any PKCS12 attempt.
                final Optional<CertificateMetadata> metadata = CertificateUtils.readMetadata(info.getCertificate().getEncoded(), "");
                if (metadata.isPresent() && metadata.get().getAlias().equals(alias)) {
                    return Optional.of(info);
                }
            } catch (CertificateEncodingException e) {
                // A certificate that cannot be encoded is logged and skipped, so one bad entry
                // does not hide the others.
                logger.warn("[SamsungMdm2CertificateSource][findInstalled] Unreadable device certificate", e);
            }
        }
        return Optional.absent();
    }
}
