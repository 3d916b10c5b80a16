/*
 * Snapshot store for certificate items: after the base CertificateSnapshotItem records an added
 * item, it runs the injected CertificateSyncer, so every addition is followed by a resync of the
 * device's certificate state.
 */
package net.quaritor.mobicontrol.certificate;

import javax.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.snapshot.SnapshotException;
import net.quaritor.mobicontrol.util.KeyValueList;

public class CertificateSyncingStore extends CertificateSnapshotItem {
    private final CertificateSyncer certificateSyncer;

    @Inject
    public CertificateSyncingStore(CertificateMetadataSource metadataSource, SecureStorage settings, CertificateSyncer certificateSyncer,
                                   Logger logger) {
        super(metadataSource, settings, logger);
        this.certificateSyncer = certificateSyncer;
    }

    @Override
    public void add(KeyValueList item) throws SnapshotException {
        super.add(item);
        // Runs only after super.add returns normally; if the base add throws SnapshotException, no
        // sync happens.
        certificateSyncer.sync();
    }


}
