/*
 * Copies certificates from a device-side lister into the repository. Call sync() whenever the
 * inventory should catch up. It only adds entries and never removes those the device no longer
 * reports.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Brings the inventory up to date with the certificates the device reports: each listed
 * certificate the inventory lacks is recorded.
 */
public class CertificateSyncer {
    private final CertificateMetadataLister deviceCertificates;
    private final CertificateRepository repository;
    private final Logger logger;

    @Inject
    public CertificateSyncer(final CertificateMetadataLister deviceCertificates, final CertificateRepository repository,
                             final Logger logger) {
        this.deviceCertificates = deviceCertificates;
        this.repository = repository;
        this.logger = logger;
    }

    public void sync() {
        final List<CertificateMetadata> certificates = deviceCertificates.getCertificates();
        int added = 0;
        if (certificates != null) {
            for (final CertificateMetadata certificate : certificates) {
                // An entry counts as known by its issuer and serial, not its alias, so a
                // certificate already recorded under another alias is not stored again.
                if (repository.findBySerial(certificate.getIssuer(), certificate.getSerialNumber()) == null) {
                    repository.storeCertificate(certificate);
                    added++;
                }
            }
        }
        logger.debug("[CertificateSyncer][sync] %d certificate(s) recorded", added);
    }
}
