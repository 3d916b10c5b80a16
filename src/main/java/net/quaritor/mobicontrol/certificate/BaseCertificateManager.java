/*
 * Shared certificate flow for all device types. addCertificate reads the metadata and settles the
 * real type. It then either installs through the bound CertificateInstaller and records the
 * certificate in CertificateRepository and CertificateDataSource, or parks it in
 * PendingCertificateStore while the credential storage is not USABLE. installPendingCertificates
 * later replays parked entries through addCertificate once the storage is usable. A STARTUP
 * message runs the start hooks, and the empty protected hooks are where subclasses add
 * device-specific steps. Failures go to the server as a localized DEVICE_ERROR message.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;

import com.google.common.base.Optional;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.device.security.DeviceSecurityManager;
import net.quaritor.mobicontrol.device.security.PasswordRequirement;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageSeverity;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.ReceiverRegistration;

import org.jetbrains.annotations.Nullable;

/**
 * The certificate work every device shares: a certificate is read, installed through the bound
 * installer and recorded in the inventory; while the credential storage is unusable it waits in the
 * pending store. Subclasses add the device's own steps through the protected hooks.
 */
@ReceiverRegistration
public abstract class BaseCertificateManager implements CertificateManager {
    /**
     * Protected so subclasses call the installer directly; the other collaborators are reached
     * through getters.
     */
    protected final CertificateInstaller certificateInstaller;
    private final DeviceSecurityManager deviceSecurityManager;
    private final CertificateRepository certificateRepository;
    private final CertificateDataSource certificateDataSource;
    private final PendingCertificateStore pendingCertificateStore;
    private final MessageBus messageBus;
    private final Context context;
    private final Logger logger;

    protected BaseCertificateManager(final DeviceSecurityManager deviceSecurityManager,
                                     final CertificateInstaller certificateInstaller,
                                     final CertificateRepository certificateRepository,
                                     final CertificateDataSource certificateDataSource,
                                     final PendingCertificateStore pendingCertificateStore,
                                     final MessageBus messageBus,
                                     final Context context,
                                     final Logger logger) {
        this.deviceSecurityManager = deviceSecurityManager;
        this.certificateInstaller = certificateInstaller;
        this.certificateRepository = certificateRepository;
        this.certificateDataSource = certificateDataSource;
        this.pendingCertificateStore = pendingCertificateStore;
        this.messageBus = messageBus;
        this.context = context;
        this.logger = logger;
    }

    /**
     * The agent's start (or the device's boot, handed on by a listener) starts the manager: it is
     * initialized, its pending actions reset, then its start work runs.
     */
    @IntentFilterSpec(@IntentAction(BaseApplication.STARTUP))
    public void receive(final Message2 message) {
        // Every STARTUP message runs all three hooks again, in this order, so they run once per
        // start message rather than once per instance.
        onInitialize();
        registerPendingActions();
        onStart();
    }

    protected void onInitialize() {
    }

    /**
     * Resets the manager's pending actions at start.
     */
    protected void registerPendingActions() {
    }

    protected void onStart() {
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Fails when the data does not parse (or the password is wrong) and when the install fails;
     * a certificate kept pending counts as added.
     */
    @Override
    public boolean addCertificate(final String fileName, final byte[] data, final CertificateType type,
                                  final String password, final String uiMode) {
        final Optional<CertificateMetadata> metadata = readCertificateMetadata(data, password);
        // An unreadable certificate stops here; validateMetadata has already sent the failure
        // report.
        if (!validateMetadata(fileName, metadata)) {
            return false;
        }
        final CertificateMetadata certMetadata = metadata.get();
        // The type detected from the data wins over the caller's type, which only affects the log
        // line; for example, a PKCS12 file sent as CERT is installed as PKCS12.
        final CertificateType certType = CertificateUtils.detectType(data, password);
        if (certType != type) {
            logger.info("[BaseCertificateManager][addCertificate] Corrected certificate type to %s", certType);
        }
        // The storage check runs before any install; on unusable storage the entry is stored
        // without key or CA bytes, and true is returned although nothing is on the device yet.
        if (!isCredentialStorageUsable(data, certType, password, certMetadata)) {
            logger.info("[BaseCertificateManager][addCertificate] Credential storage is unusable, %s is pending", certMetadata.getAlias());
            addForPendingInstall(data, certType, password, certMetadata.getIssuer(), certMetadata.getSerialNumber(),
                    certMetadata.getAlias(), null, null, uiMode);
            return true;
        }
        // The alias comes from the certificate's metadata, not from the file name, which is used
        // only in the failure report.
        final boolean installed = installCertificate(data, certType, password, certMetadata, certMetadata.getAlias());
        if (!installed) {
            reportFailure(fileName);
        }
        return installed;
    }

    /**
     * Removes the inventory's certificate of this issuer and serial number from the device and the
     * inventory; false when the inventory does not hold it or the device refuses.
     */
    @Override
    public boolean removeCertificate(final String issuerDn, final String serialNumber) {
        // The inventory is the only source, so a certificate that is on the device but not
        // recorded cannot be removed by issuer and serial.
        final CertificateMetadata metadata = certificateRepository.findBySerial(issuerDn, serialNumber);
        if (metadata == null) {
            logger.warn("[BaseCertificateManager][removeCertificate] No certificate %s / %s in the inventory", issuerDn, serialNumber);
            return false;
        }
        return removeCertificate(metadata.getAlias(), metadata);
    }

    /**
     * A certificate stored as a plain certificate is removed as a root certificate.
     */
    protected boolean removeCertificate(final String alias, final CertificateMetadata certMeta) {
        final byte[] content = certificateDataSource.getContent(certMeta);
        // When no stored data is found, the entry is removed as non-root, that is, as a key pair.
        final boolean isRoot = content != null && CertificateUtils.isCertificate(content);
        if (!certificateInstaller.removeCertificate(alias, isRoot)) {
            logger.warn("[BaseCertificateManager][removeCertificate] Device refused to remove %s", alias);
            return false;
        }
        // The inventory entry is dropped only after the device has removed the certificate, so a
        // refusal leaves the records intact.
        certificateRepository.deleteCertificate(certMeta);
        notifyCertificatesChanged();
        return true;
    }

    /**
     * Installs through the installer; on success records the metadata, data and password.
     */
    protected boolean installCertificate(final byte[] data, final CertificateType type, final String password,
                                         final CertificateMetadata certMetadata, final String alias) {
        if (!certificateInstaller.installCertificate(alias, data, type, password)) {
            logger.error("[BaseCertificateManager][installCertificate] Failed to install %s", alias);
            return false;
        }
        // Records are written only after a successful install, so a failed install leaves no
        // inventory entry.
        updateStoredCertificate(data, password, certMetadata);
        logger.info("[BaseCertificateManager][installCertificate] Installed %s as %s", certMetadata, type);
        notifyCertificatesChanged();
        return true;
    }

    /**
     * False, reported to the server, when the certificate could not be read (or its password is
     * wrong).
     */
    protected boolean validateMetadata(final String certificateName, final Optional<CertificateMetadata> metadata) {
        // The report is sent here, so callers that get false must not report the same failure
        // again.
        if (!metadata.isPresent()) {
            logger.error("[BaseCertificateManager][validateMetadata] Cannot read certificate %s", certificateName);
            reportFailure(certificateName);
        }
        return metadata.isPresent();
    }

    /**
     * Records the certificate's metadata, data and password in the inventory.
     */
    protected void updateStoredCertificate(final byte[] data, final String password, final CertificateMetadata metadata) {
        certificateRepository.storeCertificate(metadata);
        certificateDataSource.updateKeyAndPassword(metadata, data, password);
    }

    protected Optional<CertificateMetadata> readCertificateMetadata(final byte[] raw, final String password) {
        return CertificateUtils.readMetadata(raw, password);
    }

    protected boolean isCredentialStorageUsable(final byte[] certBytes, final CertificateType type,
                                                final String password, final CertificateMetadata metadata) {
        // The default asks only the DeviceSecurityManager; the certificate parameters let
        // subclasses decide per certificate.
        return deviceSecurityManager.getCredentialStorageState() == PasswordRequirement.USABLE;
    }

    /**
     * Keeps the certificate in the pending store until the storage is usable.
     */
    protected void addForPendingInstall(final byte[] certBytes, final CertificateType certType, final String password,
                                        final String issuer, final String serial, final String alias,
                                        @Nullable final byte[] keyBytes, @Nullable final byte[] caBytes,
                                        final String uiMode) {
        // Issuer and serial identify the entry, and installPendingCertificates uses them to remove
        // it later.
        pendingCertificateStore.addPendingCertificate(issuer, serial, certBytes, certType, password, alias, keyBytes,
                caBytes, uiMode);
    }

    @Override
    public boolean hasPendingCertificates() {
        return !pendingCertificateStore.getPendingCertificates().isEmpty();
    }

    /**
     * Does nothing when no certificate waits. While the storage is unusable, asks for its unlock;
     * otherwise adds each pending certificate
     * again (a failed one is reported and dropped), and ends the pending installation when none
     * is left.
     */
    @Override
    public void installPendingCertificates() {
        // An empty store triggers neither an unlock request nor cancelPendingInstallation.
        if (!hasPendingCertificates()) {
            return;
        }
        // Nothing is installed while the storage is unusable; the user is asked to unlock it, and
        // the entries stay for the next call.
        if (deviceSecurityManager.getCredentialStorageState() != PasswordRequirement.USABLE) {
            logger.warn("[BaseCertificateManager][installPendingCertificates] Credential storage is unusable");
            submitCredentialUnlock();
            return;
        }
        for (final PendingCertificateStore.PendingCertificate pending : pendingCertificateStore.getPendingCertificates()) {
            // The entry is removed before it is re-added, so a certificate that goes back to
            // pending is stored once, and one that fails to install is reported by addCertificate
            // and not retried.
            pendingCertificateStore.removeCertificate(pending.getIssuer(), pending.getSerialNumber());
            // The pending alias is passed as fileName, so it is the name a failure report shows.
            addCertificate(pending.getAlias(), pending.getCertificateBytes(), pending.getCertificateType(),
                    pending.getPassword(), pending.getNotificationMode());
        }
        // If any entry went back to pending, the installation stays open for a later call.
        if (!hasPendingCertificates()) {
            cancelPendingInstallation();
        }
    }

    /**
     * Asks the user to make the credential storage usable.
     */
    protected void submitCredentialUnlock() {
        deviceSecurityManager.unlockCredentialStorage(true);
    }

    /**
     * Ends the pending installation once no certificate waits.
     */
    protected void cancelPendingInstallation() {
    }

    protected void notifyCertificatesChanged() {
        // Every install or removal goes through here to syncCertificates, which does nothing at
        // this level.
        syncCertificates();
    }

    /**
     * Brings the device's certificate records up to date after a change.
     */
    protected void syncCertificates() {
    }

    private void reportFailure(final String fileName) {
        // The file name is formatted into the localized failure string and sent with ERROR
        // severity.
        messageBus.sendMessage(DsMessage.create(context.getString(R.string.certificate_install_fail, fileName),
                MessageType.DEVICE_ERROR, MessageSeverity.ERROR));
    }

    protected Logger getLogger() {
        return logger;
    }

    protected DeviceSecurityManager getDeviceSecurityManager() {
        return deviceSecurityManager;
    }

    protected CertificateInstaller getCertificateInstaller() {
        return certificateInstaller;
    }

    protected MessageBus getMessageBus() {
        return messageBus;
    }

    protected Context getContext() {
        return context;
    }
}
