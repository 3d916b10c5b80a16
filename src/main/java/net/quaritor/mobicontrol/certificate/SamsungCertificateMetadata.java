/*
 * Lists the certificates installed on a Samsung device through SecurityPolicy and turns each one
 * into CertificateMetadata with origin NATIVE, but only while the agent is an active device
 * administrator. Each alias is derived from the certificate itself, using the buildName and
 * normalizeAlias steps from this package. This lets the aliases be compared with aliases built the
 * same way elsewhere.
 */
package net.quaritor.mobicontrol.certificate;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.SecurityPolicy;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Preconditions;
import net.quaritor.mobicontrol.util.func.collections.ListMapper;
import net.quaritor.mobicontrol.util.func.functions.Mapper;

import org.jetbrains.annotations.Nullable;

@Singleton
public class SamsungCertificateMetadata implements CertificateMetadataLister {
    private final SecurityPolicy securityPolicy;
    private final DeviceAdministrationManager deviceAdminManager;
    private final Logger logger;

    @Inject
    public SamsungCertificateMetadata(SecurityPolicy securityPolicy,
                                      DeviceAdministrationManager deviceAdminManager,
                                      Logger logger) {
        this.logger = logger;
        Preconditions.checkNotNull(securityPolicy, "securityPolicy parameter can't be null.");
        Preconditions.checkNotNull(deviceAdminManager, "adminManager parameter can't be null.");
        this.securityPolicy = securityPolicy;
        this.deviceAdminManager = deviceAdminManager;
    }

    @Nullable
    @Override
    public List<CertificateMetadata> getCertificates() {
        logger.debug("[SamsungDeviceCertMetadata][getCertificates] Fetching installed CERTs");
        List<CertificateMetadata> certs = null;
        if (deviceAdminManager.isAdminActive()) {
            try {
                final List<CertificateInfo> certificateInfos = securityPolicy.getInstalledCertificates();
                if (certificateInfos != null) {
                    certs = ListMapper.of(certificateInfos)
                            .map(new Mapper<CertificateMetadata, CertificateInfo>() {
                                @Override
                                public CertificateMetadata map(final CertificateInfo certificateInfo) {
                                    // Each entry's certificate is cast to X509Certificate. The
                                    // alias is then built from the normalized subject DN and the
                                    // formatted serial and passed through normalizeAlias.
                                    final X509Certificate certificate = (X509Certificate) certificateInfo.getCertificate();
                                    final String subjectDn = CertificateUtils.normalizeName(certificate.getSubjectDN().getName());
                                    final String serialNumber = CertificateUtils.formatSerialNumber(certificate.getSerialNumber());
                                    return new CertificateMetadata(Pkcs12Parser.normalizeAlias(CertificateUtils.buildName(subjectDn, serialNumber)), certificate, CertificateOrigin.NATIVE);
                                }
                            }).toList();
                }
            } catch (SecurityException e) {
                // Only the exception message is logged, at info level, and certs stays null.
                logger.info("[SamsungDeviceCertMetadata][getCertificates] Security exception " + e.getMessage());
            }
        } else {
            logger.info("[SamsungDeviceCertMetadata][getCertificates] Failed fetching CERTS as agent is not device admin");
        }
        logger.debug("[SamsungDeviceCertMetadata][getCertificates] %s", certs);
        return certs;
    }
}
