/*
 * Answers issuer-and-serial lookups by scanning the bound lister's current list on every call,
 * with nothing cached.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.util.List;

/**
 * Finds a certificate among those the bound lister reports, by serial number and issuer (compared
 * in canonical form).
 */
public class CertificateMonitorImpl implements CertificateMetadataSource {
    private final CertificateMetadataLister lister;

    @Inject
    public CertificateMonitorImpl(final CertificateMetadataLister lister) {
        this.lister = lister;
    }

    @Override
    public Optional<CertificateMetadata> getCertificate(final String issuer, final String serialNumber) {
        // A null list is treated like an empty one and gives an absent result.
        final List<CertificateMetadata> certificates = lister.getCertificates();
        if (certificates != null) {
            for (final CertificateMetadata certificate : certificates) {
                // The serial is compared ignoring case, so "ff" matches "FF"; both issuers are
                // canonicalised first, so "CN=Root, O=X" matches "cn=root,o=x". The first match
                // wins.
                if (certificate.getSerialNumber().equalsIgnoreCase(serialNumber)
                        && CertificateUtils.issuersEqual(CertificateUtils.normalizeIssuer(issuer),
                        CertificateUtils.normalizeIssuer(certificate.getIssuer()))) {
                    return Optional.of(certificate);
                }
            }
        }
        return Optional.absent();
    }
}
