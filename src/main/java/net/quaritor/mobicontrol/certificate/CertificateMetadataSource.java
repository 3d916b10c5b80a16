/*
 * The lookup the snapshot item uses to ask whether a certificate, named by issuer and serial, is
 * present.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.common.base.Optional;

/**
 * Tells which of the certificates the server knows are on the device.
 */
public interface CertificateMetadataSource {
    Optional<CertificateMetadata> getCertificate(String issuer, String serialNumber);
}
