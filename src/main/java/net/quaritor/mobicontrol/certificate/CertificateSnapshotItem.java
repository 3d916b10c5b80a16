/*
 * Handles each CERT entry of a server snapshot. It checks that the entry names a certificate, then
 * asks the metadata source whether that issuer and serial are on the device. It records the answer
 * in secure storage in the CertSnapshot section, keyed by serial number. Each call overwrites the
 * earlier record for the same serial, so the stored values follow the latest snapshot.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.common.base.Optional;

import javax.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.snapshot.SnapshotException;
import net.quaritor.mobicontrol.snapshot.SnapshotItem;
import net.quaritor.mobicontrol.util.KeyValueList;

/**
 * The "CERT" item of the server's snapshot: a certificate the server deployed (Issuer,
 * SerialNumber). The agent records under the serial number the alias it is installed under on the
 * device, or an empty value when the device lacks it.
 */
public class CertificateSnapshotItem implements SnapshotItem {
    /**
     * The key names read from a snapshot entry, and the storage section the results are written
     * to.
     */
    static final String ISSUER = "Issuer";
    static final String SERIAL_NUMBER = "SerialNumber";
    static final String SECTION = "CertSnapshot";

    private final CertificateMetadataSource metadataSource;
    private final SecureStorage settings;
    private final Logger logger;

    @Inject
    public CertificateSnapshotItem(final CertificateMetadataSource metadataSource, final SecureStorage settings, final Logger logger) {
        this.metadataSource = metadataSource;
        this.settings = settings;
        this.logger = logger;
    }

    @Override
    public void add(final KeyValueList item) throws SnapshotException {
        final String issuer = item.getString(ISSUER);
        final String serial = item.getString(SERIAL_NUMBER);
        // A certificate is identified only by both fields together; if either is missing, the item
        // is aborted with a SnapshotException and nothing is recorded.
        if (CertificateUtils.isNullOrEmpty(issuer) || CertificateUtils.isNullOrEmpty(serial)) {
            throw new SnapshotException("CERT item without " + ISSUER + " or " + SERIAL_NUMBER + ": " + item);
        }
        final Optional<CertificateMetadata> installed = metadataSource.getCertificate(issuer, serial);
        settings.setValue(SettingKey.create(SECTION, serial), SettingValue.of(installed.isPresent() ? installed.get().getAlias() : ""));
        logger.info("[CertificateSnapshotItem][add] %s #%s: %s", issuer, serial,
                installed.isPresent() ? "installed as " + installed.get().getAlias() : "not on the device");
    }
}
