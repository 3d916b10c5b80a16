/*
 * A single-method source of certificate lists; the monitor and the syncer both consume it and both
 * treat a null list as empty.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.ImplementedBy;

import java.util.List;

/**
 * Lists the metadata of certificates: those the agent installed, or those the device holds.
 */
@ImplementedBy(PersistentCertificateMetadataStorage.class)
public interface CertificateMetadataLister {
    List<CertificateMetadata> getCertificates();
}
