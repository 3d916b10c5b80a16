/*
 * Installs certificates on Sony devices by queuing them first and installing them later.
 * addCertificate parses and checks the bytes, and sets the alias for CA certificates. Unless the
 * certificate is already installed or already queued for the same usage, it stores it in
 * PendingCertificateStore, asks for the credential storage to be unlocked and shows one
 * INSTALL_CERTIFICATE pending action. installPendingCertificates later empties that store through
 * SonyCredentialStorageManager once storage is unlocked, records metadata and content for each
 * success, and drops the pending action when nothing is left. Every step carries a
 * CertificateUsage, and USAGE_VPN_AND_APPS is used where an overload has none.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.device.security.DeviceSecurityManager;
import net.quaritor.mobicontrol.device.security.PasswordRequirement;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageSeverity;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.toast.ToastManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Certificate manager for Sony devices.
 * Holds implementation of the process to install the certificate
 */
public class SonyCertificateManager extends BaseCertificateManager implements CertificateStore {

    /**
     * Reinstalls pass this name, but it only reaches validateMetadata. The alias actually
     * installed comes from the certificate's metadata.
     */
    public static final String REIMPORT_CERT_ALIAS = "SONY_REIMPORT_CERT";

    private final ToastManager reporter;
    private final DeviceSecurityManager deviceSecurity;
    private final SonyCredentialStorageManager credentialStorage;
    private final CertificateRepository certificateRepository;
    private final CertificateDataSource certificateDataSource;
    private final PendingCertificateStore pendingStorage;
    private final PendingActionManager pendingActions;
    private final Context context;
    private final Logger logger;

    @Inject
    public SonyCertificateManager(@NotNull final ToastManager reporter,
                                  @NotNull final PendingActionManager pendingActions,
                                  @NotNull final DeviceSecurityManager deviceSecurity,
                                  @NotNull final SonyCredentialStorageManager credentialStorage,
                                  @NotNull final CertificateRepository certificateRepository,
                                  @NotNull final CertificateDataSource certificateDataSource,
                                  @NotNull final PendingCertificateStore pendingStorage,
                                  @NotNull final MessageBus messageBus,
                                  @NotNull final Context context,
                                  @NotNull final Logger logger) {

        super(deviceSecurity, credentialStorage, certificateRepository, certificateDataSource, pendingStorage, messageBus, context, logger);

        this.reporter = reporter;
        this.deviceSecurity = deviceSecurity;
        this.credentialStorage = credentialStorage;
        this.certificateRepository = certificateRepository;
        this.certificateDataSource = certificateDataSource;
        this.pendingStorage = pendingStorage;
        this.pendingActions = pendingActions;
        this.context = context;
        this.logger = logger;
    }

    @Override
    public boolean isAvailable() {
        // Always reports the store as available. No device or SDK check is made here.
        return true;
    }

    @Override
    public boolean addCertificate(final String alias,
                                  final byte[] certBytes,
                                  final CertificateType certificateType,
                                  final String password,
                                  final String url) {
        // Uses USAGE_VPN_AND_APPS as the usage.
        return addCertificate(alias, certBytes, certificateType, password, url, CertificateUsage.USAGE_VPN_AND_APPS);
    }

    @Override
    public boolean addCertificate(final String certificateName,
                                  final byte[] certBytes,
                                  final CertificateType certificateType,
                                  final String password,
                                  final String url,
                                  final CertificateUsage usage) {
        // Metadata is read with the supplied password. If the Optional is absent or
        // validateMetadata fails, the method returns false before anything is stored.
        final Optional<CertificateMetadata> metadata = CertificateUtils.readMetadata(certBytes, password);

        if (!validateMetadata(certificateName, metadata)) {
            logger.warn("[SonyCertificateManager][addCertificate] Metadata is not present");
            return false;
        }

        // The type detected from the bytes overrides the caller's. A mismatch, including the null
        // type passed by installExistingCertificate, is only logged, and presentType is the type
        // that gets queued.
        final CertificateType presentType = CertificateUtils.detectType(certBytes, password);
        if (presentType != certificateType) {
            logger.warn("[SonyCertificateManager][addCertificate] corrected certificate type to %s", presentType);
        }

        final CertificateMetadata certificateMetadata = metadata.get();
        // For CA certificates this may rewrite the alias inside certificateMetadata, so every
        // later use of the object sees the new alias.
        final String alias = createAliasAndUpdateMetadata(certificateMetadata, certBytes, password);

        // There are three outcomes. If already installed under this usage, the stored content and
        // password are refreshed. If already queued for this usage, nothing happens. Otherwise the
        // certificate is queued. All three return true, so true means accepted, not installed.
        if (isCertificateInstalled(alias, usage)) {
            logger.warn("[SonyCertificateManager][addCertificate] Cert already installed");
            updateStoredCertificate(certBytes, password, certificateMetadata);
        } else if (isPendingInstall(certificateMetadata, usage)) {
            logger.debug("[SonyCertificateManager][addCertificate] cert is already pending install");
        } else {
            logger.info("[SonyCertificateManager][addCertificate] adding cert to pending list");
            // The pending entry is keyed by the issuer's common name plus the serial, the same
            // pair isPendingInstall looks up. caCert and keyBytes are passed as null.
            addForPendingInstall(certBytes, presentType, password, CertificateUtils.extractCommonName(certificateMetadata.getIssuer()),
                    certificateMetadata.getSerialNumber(), alias, null, null, url, usage);
        }

        return true;
    }

    /**
     * Install the certificate from the repository
     * @param issuer - issuer
     * @param serial - serial no
     * @return true on success
     */
    @Override
    public boolean installExistingCertificate(final String issuer,
                                              final String serial,
                                              final CertificateUsage usage) {
        // An issuer and serial pair the repository does not know returns false without touching
        // the pending store.
        final CertificateMetadata certMeta = certificateRepository.findBySerial(issuer, serial);
        if (certMeta == null) {
            return false;
        }
        final byte[] certificateBytes = certificateDataSource.getContent(certMeta);
        final String certificatePassword = certificateDataSource.getPassword(certMeta);

        // The type is null because addCertificate detects it from the bytes. Reinstalls are queued
        // with the usage asked for.
        return addCertificate(REIMPORT_CERT_ALIAS, certificateBytes, null, certificatePassword, "", usage);
    }

    @Override
    public boolean isCertificateInstalled(final String alias, final CertificateUsage usage) {
        // The answer is given per usage, by the usage-aware lookup of the credential storage.
        return credentialStorage.isCertificateInstalled(alias, usage);
    }

    @Override
    protected void addForPendingInstall(final byte[] certBytes, final CertificateType certType, final String password,
                                        final String commonName, final String serial, final String alias,
                                        @Nullable final byte[] caCert, @Nullable final byte[] keyBytes,
                                        final String url) {
        // Base-class entry point that has no usage; it queues with USAGE_VPN_AND_APPS.
        addForPendingInstall(certBytes, certType, password, commonName, serial, alias, caCert, keyBytes, url, CertificateUsage.USAGE_VPN_AND_APPS);
    }

    protected void addForPendingInstall(final byte[] certBytes, final CertificateType certType, final String password,
                                        final String commonName, final String serial, final String alias,
                                        @Nullable final byte[] caCert, @Nullable final byte[] keyBytes,
                                        final String url,
                                        final CertificateUsage usage) {
        // Unlike isPendingInstall, this lookup takes no usage. Whichever branch runs, the unlock
        // request and the pending action below still follow.
        if (pendingStorage.findPendingCertificate(commonName, serial).isPresent()) {
            logger.debug("[SonyCertificateManager][addForPendingInstall] Certificate '%s-%s' is already in pending storage", commonName, serial);
        } else {
            logger.debug("[SonyCertificateManager][addForPendingInstall] Storing cert '%s-%s' for later installation", commonName, serial);
            pendingStorage.addPendingCertificate(commonName, serial, certBytes, certType, password, alias, caCert, keyBytes, url, usage);
        }
        requestCredentialStorageUnlock();
        addInstallCertificateAction();
    }

    private void addInstallCertificateAction() {
        // Adds the INSTALL_CERTIFICATE action only when none exists, so queuing repeatedly still
        // shows a single entry.
        if (pendingActions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).isEmpty()) {
            pendingActions.add(new PendingAction(PendingActionType.INSTALL_CERTIFICATE,
                    context.getString(R.string.pending_certificate_installation_label),
                    context.getString(R.string.pending_certificate_installation_detail)
            ));
        }
    }

    private void requestCredentialStorageUnlock() {
        // Only states other than USABLE trigger a request. The false argument is passed unchanged
        // and the call's result is not used.
        if (deviceSecurity.getCredentialStorageState() != PasswordRequirement.USABLE) {
            logger.warn("[SonyCertificateManager][requestKeyStoreUnlock] Requesting credential storage to be unlocked!");
            deviceSecurity.unlockCredentialStorage(false);
        }
    }

    @Override
    public void installPendingCertificates() {
        // The queue is left untouched while storage is locked, and the pending action also stays.
        if (!deviceSecurity.isCredentialStorageUnlocked()) {
            logger.warn("[SonyCertificateManager][installPendingCertificates] Cannot install pending certs, status=%s", deviceSecurity.getCredentialStorageState());
            return;
        }

        for (PendingCertificateStore.PendingCertificate pendingCertificate : pendingStorage.getPendingCertificates()) {
            // Metadata is read again from the stored bytes rather than kept with the entry.
            // Unreadable entries are reported through logAndDisplayErrorMessage and stay in the
            // store.
            final Optional<CertificateMetadata> metadata = CertificateUtils.readMetadata(pendingCertificate.getCertificateBytes(),
                    pendingCertificate.getPassword());

            if (metadata.isPresent()) {
                final String alias = createAliasAndUpdateMetadata(metadata.get(), pendingCertificate.getCertificateBytes(), pendingCertificate.getPassword());
                if (installCertificate(pendingCertificate.getCertificateBytes(), pendingCertificate.getCertificateType(), pendingCertificate.getPassword(),
                        metadata.get(), alias, pendingCertificate.getUsage())) {
                    // Only a successful install removes its entry, looked up by issuer, serial and
                    // the mapped usage. Failed installs stay queued for the next run.
                    pendingStorage.removeFirstMatch(pendingCertificate.getIssuer(), pendingCertificate.getSerialNumber(),
                            CertificateUsageMapper.forUsage(pendingCertificate.getUsage()));
                } else {
                    logger.error("[SonyCertificateManager][installPendingCertificates] failed to install cert - %s", pendingCertificate.getAlias());
                }
            } else {
                logAndDisplayErrorMessage(pendingCertificate.getAlias());
            }
        }

        // The store is read again after the loop, and the pending action is dropped only when it
        // is empty. For example, one failure out of three keeps the action.
        if (pendingStorage.getPendingCertificates().isEmpty()) {
            pendingActions.deleteByType(PendingActionType.INSTALL_CERTIFICATE);
        }
    }

    protected boolean installCertificate(final byte[] certificateBytes, final CertificateType certificateType,
                                         final String certificatePassword, final CertificateMetadata metadata,
                                         final String alias, final CertificateUsage usage) {
        // Metadata and content are recorded, and listeners notified, only after the credential
        // storage accepts the certificate. A failed install leaves the repository unchanged.
        if (credentialStorage.installCertificate(alias, certificateBytes, certificateType, certificatePassword, usage)) {
            certificateRepository.storeCertificate(metadata);
            certificateDataSource.updateKeyAndPassword(metadata, certificateBytes, certificatePassword);
            notifyCertificatesChanged();
            return true;
        }

        return false;
    }

    @Override
    protected boolean removeCertificate(final String alias, final CertificateMetadata certMeta) {
        // If the base removal fails, removal is tried again by the subject's common name as a root
        // certificate. Only when that succeeds is the repository entry deleted here.
        boolean removed = super.removeCertificate(alias, certMeta);

        if (!removed) {
            final String commonName = CertificateUtils.extractCommonName(certMeta.getSubject());
            logger.debug("[SonyCertificateManager][removeCertificate] attempting to delete cert with Common Name: %s", commonName);

            removed = credentialStorage.removeCertificate(commonName, true);

            if (removed) {
                logger.debug("[SonyCertificateManager][removeCertificate] Certificate deleted [%s] from storage", alias);
                certificateRepository.deleteCertificate(certMeta);
            }
        }

        return removed;
    }

    @Override
    protected void onInitialize() { }

    @Override
    protected void registerPendingActions() {
        // Clears both action types. They come back only when addForPendingInstall runs again.
        pendingActions.deleteByType(PendingActionType.CREDENTIAL_STORAGE_UNLOCK);
        pendingActions.deleteByType(PendingActionType.INSTALL_CERTIFICATE);
    }

    @Override
    protected void onStart() { }

    private void logAndDisplayErrorMessage(final String title) {
        logger.error("[SonyCertificateManager][logAndDisplayErrorMessage] failed to install cert, data was corrupted (%s)", title);

        // The same text is published on the message bus as a DEVICE_ERROR message with ERROR
        // severity and is also shown through the ToastManager.
        final String errorMessage = context.getString(R.string.certificate_install_fail, title);
        getMessageBus().sendMessage(DsMessage.create(errorMessage, MessageType.DEVICE_ERROR, MessageSeverity.ERROR));
        reporter.showMessage(errorMessage);
    }

    private boolean isPendingInstall(final CertificateMetadata metadata, final CertificateUsage usage) {
        // Keyed by issuer common name, serial and usage, the same key addForPendingInstall stores
        // with.
        return pendingStorage.findPendingCertificate(CertificateUtils.extractCommonName(metadata.getIssuer()), metadata.getSerialNumber(), usage).isPresent();
    }

    private String createAliasAndUpdateMetadata(final CertificateMetadata metadata, final byte[] raw, final String password) {
        String alias = metadata.getAlias();
        final Certificate certificate = CertificateUtils.parseCertificate(raw, password);

        // Only X509 CA certificates have their alias replaced by the subject's common name, and
        // the metadata is changed in place. For example, a CA whose subject common name is Corp
        // Root is installed and recorded as Corp Root. Client certificates keep the metadata
        // alias.
        if ((certificate instanceof X509Certificate)
                && CertificateUtils.isCaCertificate((X509Certificate) certificate)) {
            alias = CertificateUtils.extractCommonName(metadata.getSubject());
            metadata.setAlias(alias);
            logger.info("[SonyCertificateManager][createAliasAndUpdateMetadata] setting alias to: %s", alias);
        }

        return alias;
    }
}
