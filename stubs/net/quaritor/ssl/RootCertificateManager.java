package net.quaritor.ssl;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import net.quaritor.mobicontrol.agent.backup.BackupStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;

/**
 * Stand-in for the SSL library's root certificate manager (the maker's library, not served): the
 * root certificates the agent trusts for its server connection, imported from the settings
 * (RootCertificates.Cert0, Cert1, ...: Base64 of DER) into an in-memory trust list.
 */
@Singleton
public class RootCertificateManager {
    private static final SettingKey CERTIFICATE = SettingKey.create("RootCertificates", "Cert");

    private final SecureStorage storage;
    private final Logger logger;
    private final Map<String, X509Certificate> trusted = new LinkedHashMap<>();

    @Inject
    public RootCertificateManager(final SecureStorage storage, final Logger logger) {
        this.storage = storage;
        this.logger = logger;
    }

    /**
     * Trusts every certificate stored in the settings; one that does not parse is logged and skipped.
     */
    public synchronized void importCertificatesFromSettingsStorage() {
        for (int i = 0; ; i++) {
            final Optional<String> encoded = storage.getValue(CERTIFICATE.withIndex(i)).getString();
            if (!encoded.isPresent()) {
                break;
            }
            try {
                final byte[] der = android.util.Base64.decode(encoded.get(), android.util.Base64.DEFAULT);
                final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(der));
                trusted.put(certificate.getSubjectX500Principal().getName(), certificate);
                logger.info("[RootCertificateManager][importCertificatesFromSettingsStorage] trusted %s", certificate.getSubjectX500Principal().getName());
            } catch (CertificateException | IllegalArgumentException e) {
                logger.warn("[RootCertificateManager][importCertificatesFromSettingsStorage] %s is no certificate", CERTIFICATE.withIndex(i));
            }
        }
    }

    public synchronized void backup(final BackupStorage backupStorage) {
        backupStorage.saveList(storage, CERTIFICATE);
    }

    public synchronized void restore(final BackupStorage backupStorage) {
        backupStorage.restoreList(storage, CERTIFICATE);
        importCertificatesFromSettingsStorage();
    }
}
