/*
 * Gives access to the raw bytes and password kept with each inventory entry, and lets both be
 * replaced; PersistentCertificateMetadataStorage serves it unless another binding is given.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.ImplementedBy;

/**
 * The stored data and password of the certificates in the inventory.
 */
@ImplementedBy(PersistentCertificateMetadataStorage.class)
public interface CertificateDataSource {
    byte[] getContent(CertificateMetadata metadata);

    String getPassword(CertificateMetadata metadata);

    void updateKeyAndPassword(CertificateMetadata metadata, byte[] content, String password);
}
