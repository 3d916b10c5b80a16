/*
 * The storage contract for the agent's certificate inventory. It adds writes, lookups by alias or
 * serial, raw cursor queries and a bulk delete to the lister's read.
 * PersistentCertificateMetadataStorage serves it by default.
 */
package net.quaritor.mobicontrol.certificate;

import android.database.Cursor;

import com.google.common.base.Optional;
import com.google.inject.ImplementedBy;

import java.util.List;

/**
 * The inventory of the certificates the agent installed.
 */
@ImplementedBy(PersistentCertificateMetadataStorage.class)
public interface CertificateRepository extends CertificateMetadataLister {
    void storeCertificate(CertificateMetadata certificateMetadata);

    void deleteCertificate(CertificateMetadata certificateMetadata);

    CertificateMetadata findByAlias(String alias);

    /**
     * The certificate of the serial number; the issuer decides between several.
     */
    CertificateMetadata findBySerial(String issuer, String serial);

    Optional<String> getAlias(String issuer, String serial);

    /**
     * Exposes the storage as a raw Android Cursor, taking columns, a selection with its arguments
     * and a sort order in the manner of a content query.
     */
    Cursor queryCertificates(String[] columns, String selection, String[] selectionArgs, String sortOrder);

    void deleteAll();

    /**
     * The certificates the agent installed (MANAGED), without those recorded from the device's own list.
     */
    List<CertificateMetadata> getManagedCertificates();
}
