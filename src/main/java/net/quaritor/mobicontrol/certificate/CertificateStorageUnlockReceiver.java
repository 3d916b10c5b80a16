package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.ExecutorService;

import net.quaritor.mobicontrol.device.security.CredentialStorage;
import net.quaritor.mobicontrol.device.security.CredentialStorageLockType;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Listener;
import net.quaritor.mobicontrol.messagebus.ReceiverException;
import net.quaritor.mobicontrol.messagebus.Subscribe;
import net.quaritor.mobicontrol.messagebus.To;
import net.quaritor.mobicontrol.util.Assert;

@Listener
public class CertificateStorageUnlockReceiver {

    private final CredentialStorage securityManager;
    private final CertificateInstaller installer;
    private final Logger logger;
    private final PersistentCertificateMetadataStorage metadataStorage;
    private final CertificateMetadataProvider metadataSource;
    private final PendingCertificateInstaller pendingStore;
    private final ExecutorService executor;

    @Inject
    public CertificateStorageUnlockReceiver(CredentialStorage securityManager,
                                            CertificateInstaller installer,
                                            Logger logger,
                                            PersistentCertificateMetadataStorage metadataStorage,
                                            CertificateMetadataProvider metadataSource,
                                            PendingCertificateInstaller pendingStore,
                                            ExecutorService executor) {
        this.securityManager = securityManager;
        this.installer = installer;
        this.logger = logger;
        this.metadataStorage = metadataStorage;
        this.metadataSource = metadataSource;
        this.pendingStore = pendingStore;
        this.executor = executor;
    }

    /**
     * Unlocks the credentials storage if needed, then installs pending certificates and restores stored ones.
     */
    @Subscribe({
            @To(destination = "net.quaritor.mobicontrol.DEVICE_ADMINISTRATOR_PASSWORD_SET"),
            @To(destination = "net.quaritor.mobicontrol.BroadcastReceiver.USER_PRESENT"),
            @To(destination = "net.quaritor.mobicontrol.cert.CREDENTIAL_PASSWORD_SET"),
            @To(destination = "net.quaritor.mobicontrol.admin.onEnabled")
    })
    public void onCredentialsUnlocked() throws ReceiverException {
        // Nothing happens unless pending certificates exist, and that includes restoring stored
        // certificates.
        if (pendingStore.hasPendingCertificates()) {
            final CredentialStorageLockType securityProvider = securityManager.getLockType();
            final boolean unlocked;

            // Only these two lock types get an explicit unlock. For any other type, only the
            // isUnlocked check below decides.
            if (securityProvider == CredentialStorageLockType.REQUIRE_STORAGE_PASSWORD ||
                    securityProvider == CredentialStorageLockType.REQUIRE_DEVICE_PASSWORD) {
                final String password = securityManager.getPassword();

                unlocked = securityManager.unlock(password);
                if (!unlocked) {
                    logger.warn("[%s][receive] : Failed to unlock the credentials storage. Reset and init the storage.", getClass());
                    // Reset the storage and retry with the same password
                    securityManager.reset();
                    securityManager.unlock(password);
                }
            }

            // Installation runs on the executor so the message handler returns at once. Pending
            // certificates are installed before stored ones are restored.
            if (securityManager.isUnlocked()) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("[%s][receive] : Credentials Storage is unlocked, restoring certificates ", getClass());
                        pendingStore.installPendingCertificates();
                        restoreCertificates();
                    }
                });
            }
        }
    }

    private void restoreCertificates() {
        final List<CertificateMetadata> metadataList = metadataSource.getMetadata();

        if (metadataList != null) {
            for (final CertificateMetadata certData : metadataList) {
                logger.debug("[%s][restoreCertificate] : {%s} certs to be installed ... ", getClass(),
                        certData.getAlias());
                // Content is read by exact issuer and serial from the metadata table.
                final byte[] rawData = metadataStorage.getContent(certData);
                Assert.notNull(rawData, "rawData should not be null");
                if (rawData != null) {

                    // The type is guessed from the content: anything not recognised as a plain
                    // certificate is treated as PKCS12.
                    final CertificateType certType = CertificateUtils.isCertificate(rawData) ?
                            CertificateType.CERT : CertificateType.PKCS12;

                    final boolean result = installer.installCertificate(certData.getAlias(), rawData,
                            certType,
                            metadataStorage.getPassword(certData));

                    logger.debug("[%s][restoreCertificate] : restoring certificate with alias %s: success: %s ", getClass(),
                            certData.getAlias(), result);
                }

            }
        }
    }
}
