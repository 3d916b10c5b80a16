/*
 * Reacts to device and credential-password broadcasts by unlocking the credential storage when it
 * is locked and then, on the injected executor, installing pending certificates and reinstalling
 * every managed certificate held in the repository. The repository supplies the list of managed
 * certificates, and the metadata storage supplies each one's stored bytes and password. The
 * restore step runs only after the pending install, and both run only when pending certificates
 * exist and the storage reports itself unlocked.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.ExecutorService;

import net.quaritor.mobicontrol.device.security.DeviceSecurityManager;
import net.quaritor.mobicontrol.device.security.PasswordRequirement;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.ReceiverException;
import net.quaritor.mobicontrol.messagebus.ReceiverRegistration;
import net.quaritor.mobicontrol.util.Assert;

@ReceiverRegistration
public class CertificateStorageUnlockReceiver {

    private final DeviceSecurityManager securityManager;
    private final CertificateInstaller installer;
    private final Logger logger;
    private final PersistentCertificateMetadataStorage metadataStorage;
    private final CertificateRepository certificateRepository;
    private final PendingCertificateInstaller pendingInstaller;
    /**
     * Runs the install and restore work away from the thread that delivers the broadcast.
     */
    private final ExecutorService executor;

    @Inject
    public CertificateStorageUnlockReceiver(DeviceSecurityManager securityManager,
                                            CertificateInstaller installer,
                                            Logger logger,
                                            PersistentCertificateMetadataStorage metadataStorage,
                                            CertificateRepository certificateRepository,
                                            PendingCertificateInstaller pendingInstaller,
                                            ExecutorService executor) {
        this.securityManager = securityManager;
        this.installer = installer;
        this.logger = logger;
        this.metadataStorage = metadataStorage;
        this.certificateRepository = certificateRepository;
        this.pendingInstaller = pendingInstaller;
        this.executor = executor;
    }

    /**
     * Unlocks the credentials storage if needed, then installs pending certificates and restores stored ones.
     */
    @IntentFilterSpec({
            // Each of these four actions calls the same handler, so repeated broadcasts can queue
            // the same work more than once.
            @IntentAction("net.quaritor.mobicontrol.DEVICE_ADMINISTRATOR_PASSWORD_SET"),
            @IntentAction("net.quaritor.mobicontrol.BroadcastReceiver.USER_PRESENT"),
            @IntentAction("net.quaritor.mobicontrol.cert.CREDENTIAL_PASSWORD_SET"),
            @IntentAction("net.quaritor.mobicontrol.admin.onEnabled")
    })
    public void onCredentialsUnlocked() throws ReceiverException {
        // With no pending certificates nothing happens at all, so managed certificates are
        // restored only when there is also something pending.
        if (pendingInstaller.hasPendingCertificates()) {
            final PasswordRequirement storageState = securityManager.getCredentialStorageState();
            final boolean unlocked;

            // An unlock is tried only in these two states. Any other state goes straight to the
            // unlocked check below.
            if (storageState == PasswordRequirement.REQUIRE_STORAGE_PASSWORD ||
                    storageState == PasswordRequirement.REQUIRE_DEVICE_PASSWORD) {
                unlocked = securityManager.unlockCredentialStorage(false);
                if (!unlocked) {
                    // A failed unlock is only logged. The check below decides whether the work
                    // runs.
                    logger.warn("[%s][receive] : Failed to unlock the credentials storage.", getClass());
                }
            }

            // The state is asked for again instead of using the unlock result, because no unlock
            // is tried when the storage was already open.
            if (securityManager.isCredentialStorageUnlocked()) {
                // submit() returns at once, and the returned Future is discarded, so an exception
                // thrown inside run() is kept in that Future and never reaches this receiver.
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("[%s][receive] : Credentials Storage is unlocked, restoring certificates ", getClass());
                        // Pending certificates are installed before the stored ones are
                        // reinstalled.
                        pendingInstaller.installPendingCertificates();
                        restoreCertificates();
                    }
                });
            }
        }
    }

    private void restoreCertificates() {
        final List<CertificateMetadata> metadataList = certificateRepository.getManagedCertificates();

        if (metadataList != null) {
            for (final CertificateMetadata certData : metadataList) {
                logger.debug("[%s][restoreCertificate] : {%s} certs to be installed ... ", getClass(),
                        certData.getAlias());
                // The stored bytes and the password are looked up by the entry's issuer and
                // serial.
                final byte[] rawData = metadataStorage.getContent(certData);
                Assert.notNull(rawData, "rawData should not be null");
                if (rawData != null) {

                    // The type is chosen from the bytes themselves: CERT when they parse as a
                    // certificate, otherwise PKCS12 with the stored password.
                    final CertificateType certType = CertificateUtils.isCertificate(rawData) ?
                            CertificateType.CERT : CertificateType.PKCS12;

                    final boolean result = installer.installCertificate(certData.getAlias(), rawData,
                            certType,
                            metadataStorage.getPassword(certData));

                    // The install result is only logged. A failure does not stop the loop over the
                    // remaining certificates.
                    logger.debug("[%s][restoreCertificate] : restoring certificate with alias %s: success: %s ", getClass(),
                            certData.getAlias(), result);
                }

            }
        }
    }
}
