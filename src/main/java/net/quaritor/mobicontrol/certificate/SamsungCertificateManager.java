/*
 * Samsung certificate manager that adds Samsung-specific steps to BaseCertificateManager. For each
 * request, addCertificate does one of four things: it resyncs when the alias is already installed,
 * starts an interactive PKCS#12 install through the platform UI, installs the certificate at once,
 * or keeps it pending while credential storage is unusable. Interactive installs are written to
 * PendingCertificateStore together with a single INSTALL_CERTIFICATE pending action.
 * installPendingCertificates, which submitCredentialUnlock runs on the executor, replays stored
 * entries through addCertificate. PKCS#12 installs are also copied into the AnyConnect VPN
 * keystore when a VPN policy exists, and a failed removal falls back to reinstalling the stored
 * data and removing it again.
 */
package net.quaritor.mobicontrol.certificate;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.EnterpriseVpnPolicy;
import android.content.Context;
import android.os.Build;

import com.google.common.base.Optional;

import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.common.resources.R;
import net.quaritor.mobicontrol.device.AndroidVersion;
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
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.vpn.VpnPolicyProvider;

import org.jetbrains.annotations.Nullable;

@Singleton
@ReceiverRegistration
public class SamsungCertificateManager extends BaseCertificateManager {
    private final ExecutorService executor;
    private final PendingActionManager pendingActionManager;
    private final CertificateSyncer certificateSyncer;
    private final PendingCertificateStore pendingCertificateStore;
    private final CertificateDataSource certificateDataSource;
    /**
     * An absent Optional turns off the AnyConnect keystore copy in installCertificate; it is read
     * once in the constructor and never refreshed for this singleton.
     */
    private final Optional<EnterpriseVpnPolicy> vpnPolicy;
    private final DeviceAdministrationManager deviceAdminManager;
    private final CertificateRepository certificateRepository;
    private final Context context;
    private final MessageBus messageBus;

    @Inject
    public SamsungCertificateManager(
            CertificateInstaller certificateInstaller, DeviceSecurityManager deviceSecurityManager,
            VpnPolicyProvider vpnPolicyProvider,
            DeviceAdministrationManager deviceAdminManager,
            CertificateRepository certificateRepository,
            CertificateDataSource certificateDataSource,
            CertificateSyncer certificateSyncer,
            PendingCertificateStore pendingCertificateStore,
            PendingActionManager pendingActionManager,
            ExecutorService executor,
            MessageBus messageBus,
            Context context,
            Logger logger) {
        super(deviceSecurityManager, certificateInstaller, certificateRepository,
                certificateDataSource, pendingCertificateStore, messageBus, context, logger);
        this.deviceAdminManager = deviceAdminManager;
        this.certificateRepository = certificateRepository;
        this.certificateDataSource = certificateDataSource;
        this.pendingCertificateStore = pendingCertificateStore;
        this.pendingActionManager = pendingActionManager;
        this.executor = executor;
        this.certificateSyncer = certificateSyncer;
        this.messageBus = messageBus;
        this.context = context;
        vpnPolicy = vpnPolicyProvider.getVpnPolicy();
    }

    @IntentFilterSpec(@IntentAction("net.quaritor.mobicontrol.lifecycle.post_startup"))
    public void onPostStartup(Message2 message) {
        // Syncs only when the post-startup message carries the admin-enabled key and admin is
        // still active at that moment; if either is missing, nothing happens.
        if (message.contains("net.quaritor.mobicontrol.admin.onEnabled") && deviceAdminManager.isAdminActive()) {
            syncCertificates();
        }
    }

    /**
     * Installs only the CA certificates of the chain, each as type CERT with an empty password
     * under the same fileName, and skips leaf certificates. Every element is cast to
     * X509Certificate, so a non-X.509 element throws ClassCastException; an encoding failure is
     * logged and the loop moves on to the next element.
     */
    public void installCertificateChain(Certificate[] chain, String fileName) {
        for (Certificate cert : chain) {
            X509Certificate x509Cert = (X509Certificate) cert;
            if (CertificateUtils.isCaCertificate(x509Cert)) {
                try {
                    certificateInstaller.installCertificate(fileName, x509Cert.getEncoded(), CertificateType.CERT, "");
                } catch (CertificateEncodingException e) {
                    getLogger().error("[%s][installCertificateChain] error :", e);
                }
            }
        }
    }

    /**
     * Returns false only when the metadata can't be read, the interactive start refuses, or the
     * immediate install fails. An already installed alias, a started interactive install, a
     * successful install and a deferred entry all return true.
     */
    @Override
    public boolean addCertificate(String fileName, byte[] data, CertificateType type, String password, String uiMode) {
        boolean success = false;
        Logger logger = getLogger();

        final Optional<CertificateMetadata> cert = CertificateUtils.readMetadata(data, password);
        if (!cert.isPresent()) {
            logger.error("[SamsungCertificateManager][addCertificate][cert] Cannot convert data into cert object fileName[%s]", fileName);
            messageBus.sendMessage(DsMessage.create(context.getString(R.string.certificate_install_fail, context.getString(R.string.unknown) + " {" + fileName + "}"), MessageType.DEVICE_ERROR, MessageSeverity.ERROR));
        } else {

            final CertificateMetadata certMetadata = cert.get();
            final String alias = certMetadata.getAlias();

            // The installed check uses the alias from the parsed metadata, not fileName; on a
            // match the certificate is left untouched, the store is resynced and the call counts
            // as success.
            if (certificateInstaller.isCertificateInstalled(alias)) {
                logger.info("[SamsungCertificateManager][addCertificate][cert] Certificate already installed, performing CERT sync ..");
                syncCertificates();
                success = true;
            } else {
                // The detected type overrides the caller's type, so a PKCS#12 blob sent as CERT
                // still takes the PKCS#12 paths below.
                CertificateType correctCertType = CertificateUtils.detectType(data, password);
                if (correctCertType != type) {
                    logger.info("[SamsungCertificateManager][addCertificate][cert] Corrected Certificate type to %s", correctCertType);
                    type = correctCertType;
                }

                boolean deferInstallation = false;
                final PasswordRequirement requirement = getDeviceSecurityManager().getCredentialStorageState();
                // Any state other than USABLE defers only the non-interactive path; the
                // interactive PKCS#12 branch below does not read deferInstallation.
                if (requirement != PasswordRequirement.USABLE) {
                    logger.info("[SamsungCertificateManager][addCertificate][cert] Certificate storage is unusable. State[%s]", requirement);
                    deferInstallation = true;
                }

                success = true;
                // equalsIgnoreCase is called on the literal, so a null uiMode counts as non-silent
                // and sends PKCS#12 data to the interactive flow.
                if (!"silent".equalsIgnoreCase(uiMode) && type == CertificateType.PKCS12) {
                    try {
                        Pkcs12Parser p12Parser = new Pkcs12Parser(logger, ByteBuffer.wrap(data), password);
                        if (p12Parser.isValid()) {
                            success = startInteractiveCertInstall(data, password, certMetadata, alias, type, p12Parser);
                        }
                    } catch (CertificateException e) {
                        logger.error("Exception", e);
                    }
                } else {
                    if (!deferInstallation) {
                        success = installCertificate(data, type, password, certMetadata, alias);
                    } else {
                        // While storage is unusable the certificate is kept as pending, with no
                        // email or wifi data, for installPendingCertificates to retry.
                        addForPendingInstall(data, type, password,
                                CertificateUtils.normalizeName(certMetadata.getIssuer()),
                                certMetadata.getSerialNumber(),
                                alias,
                                null, null, uiMode);
                    }
                }
            }
        }

        return success;
    }

    @Override
    public boolean removeCertificate(String issuerDn, String serialNumber) {
        // The base removal is tried first. Only when it fails and the repository still holds a
        // record for this issuer and serial is the dirty deletion attempted, and the repository
        // record is dropped when that returns true.
        boolean success = super.removeCertificate(issuerDn, serialNumber);
        if (!success) {
            final CertificateMetadata metaData = certificateRepository.findBySerial(issuerDn, serialNumber);
            if (metaData != null) {
                // deleteCertificateDirty also returns true when the stored data or password is
                // null, so in those cases the repository record is dropped as well.
                if (deleteCertificateDirty(metaData, issuerDn, serialNumber)) {
                    certificateRepository.deleteCertificate(metaData);
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Compares the serial first, then subject and issuer, then the validity dates, and stops at
     * the first mismatch. The device serial goes through formatSerialNumber so it can be compared
     * with the stored string form. A null serial, notAfter or notBefore in the metadata throws
     * NullPointerException.
     */
    public static boolean matchesCertificate(X509Certificate certificate, CertificateMetadata metaData) {
        boolean serialMatches = metaData.getSerialNumber().equals(CertificateUtils.formatSerialNumber(certificate.getSerialNumber()));
        return serialMatches && matchesSubjectAndIssuer(certificate, metaData) && matchesValidity(certificate, metaData);
    }

    /**
     * Both sides pass through normalizeName before an exact string comparison, so formatting
     * differences that normalizeName removes do not break a match.
     */
    private static boolean matchesSubjectAndIssuer(X509Certificate certificate, CertificateMetadata metaData) {
        final String certSubject = CertificateUtils.normalizeName(metaData.getSubject());
        final String deviceSubject = CertificateUtils.normalizeName(certificate.getSubjectDN().getName());
        final boolean subjectMatches = certSubject.equals(deviceSubject);

        final String certIssuer = CertificateUtils.normalizeName(metaData.getIssuer());
        final String deviceIssuer = CertificateUtils.normalizeName(certificate.getIssuerDN().getName());
        final boolean issuerMatches = certIssuer.equals(deviceIssuer);

        return subjectMatches && issuerMatches;
    }

    private static boolean matchesValidity(X509Certificate certificate, CertificateMetadata metaData) {
        // Both bounds must be exactly equal, so a certificate reissued with the same serial,
        // subject and issuer but new dates does not match.
        boolean expirationMatches = metaData.getNotAfter().equals(certificate.getNotAfter());
        boolean validityMatches = metaData.getNotBefore().equals(certificate.getNotBefore());
        return expirationMatches && validityMatches;
    }

    @Override
    protected void syncCertificates() {
        certificateSyncer.sync();
    }

    @Override
    protected boolean installCertificate(byte[] data, CertificateType type, String password, CertificateMetadata certMetadata, String alias) {
        // The AnyConnect copy is attempted only for PKCS#12 data, only when a VPN policy is
        // present, and only when no matching certificate is already in that keystore; its outcome
        // is only logged.
        if (type == CertificateType.PKCS12
                && vpnPolicy.isPresent()
                && !isInAnyConnectKeystore(certMetadata)) {
            if (vpnPolicy.get().installClientCertificate("anyconnect", data, password)) {
                getLogger().debug("[SamsungCertificateManager][doCertificateInstallation] Installed CERT with alias {%s} into the AnyConnect VPN keystore", alias);
            } else {
                getLogger().debug("[SamsungCertificateManager][doCertificateInstallation] Failed to install %s with alias {%s} into the AnyConnect VPN keystore",
                        type, alias);
            }
        }
        // The regular install always follows, and it alone decides the return value, whether or
        // not the AnyConnect copy succeeded.
        return super.installCertificate(data, type, password, certMetadata, alias);
    }

    /**
     * Stores the certificate with its email and wifi data in the pending store. It then adds an
     * INSTALL_CERTIFICATE pending action only if none exists yet, so several queued certificates
     * share one action.
     */
    protected void queueCertificateInstallation(byte[] certificateData, CertificateType type,
                                                String password, String issuerDn, String serialNumber,
                                                String alias, @Nullable byte[] email, @Nullable byte[] wifi, String uiMode) {
        addForPendingInstall(
                certificateData,
                type,
                password,
                issuerDn,
                serialNumber,
                alias,
                email,
                wifi,
                uiMode
        );
        if (pendingActionManager.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).isEmpty()) {
            pendingActionManager.add(new PendingAction(PendingActionType.INSTALL_CERTIFICATE,
                    context.getString(R.string.pending_certificate_installation_label),
                    context.getString(R.string.pending_certificate_installation_detail)));
        }
    }

    @Override
    protected void cancelPendingInstallation() {
        // Removes every pending action of this type; the certificates held in
        // PendingCertificateStore are not touched here.
        pendingActionManager.deleteByType(PendingActionType.INSTALL_CERTIFICATE);
    }

    @Override
    protected void submitCredentialUnlock() {
        // Runs off the calling thread and first removes the unlock action, then replays all
        // pending certificates. The Future returned by submit is not kept.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                pendingActionManager.deleteByType(PendingActionType.CREDENTIAL_STORAGE_UNLOCK);
                installPendingCertificates();
            }
        });
    }

    /**
     * Re-adds the pending certificates and shows the installation UI for the last one that qualifies for it.
     */
    @Override
    public void installPendingCertificates() {
        final List<PendingCertificateStore.PendingCertificate> all = pendingCertificateStore.getPendingCertificates();
        PendingCertificateStore.PendingCertificate last = null;

        // Entries that are interactive and carry CA bytes are only remembered, and the last one
        // wins. Every other entry is removed from the store and then passed back through
        // addCertificate, which may store it again if storage is still unusable. Example: for A
        // (interactive), B (plain) and C (interactive), B is re-added, only C's UI is shown and A
        // stays in the store.
        for (PendingCertificateStore.PendingCertificate cert : all) {
            if (cert.isInteractive() && cert.hasCaBytes()) {
                last = cert;
            } else {
                pendingCertificateStore.removeCertificate(cert.getIssuer(), cert.getSerialNumber());
                // The stored alias is passed as fileName and the stored notification mode as
                // uiMode, so an entry stored with "ui" takes the interactive path again for
                // PKCS#12 data.
                addCertificate(
                        cert.getAlias(),
                        cert.getCertificateBytes(),
                        cert.getCertificateType(),
                        cert.getPassword(),
                        cert.getNotificationMode()
                );
            }
        }

        if (last != null) {
            showInstallationUI(last);
        }
    }

    /**
     * Returns true on every path, and installPendingCertificates ignores the result. When storage
     * is unusable it only logs; when the alias is already installed it resyncs instead of showing
     * the UI. The entry is never removed from the store here.
     */
    private boolean showInstallationUI(PendingCertificateStore.PendingCertificate pendingCert) {
        final Logger logger = getLogger();
        boolean success = true;

        final PasswordRequirement requirement = getDeviceSecurityManager().getCredentialStorageState();
        if (requirement != PasswordRequirement.USABLE) {
            logger.info("[SamsungCertificateManager][showInstallationUI][cert] Certificate storage is unusable. State[%s]", requirement);
            success = true;
        } else {
            final String fileName = pendingCert.getAlias();
            if (getCertificateInstaller().isCertificateInstalled(fileName)) {
                logger.info("[SamsungCertificateManager][showInstallationUI][cert] Certificate already installed, performing CERT sync ..");
                syncCertificates();
            } else {
                // Hands the stored bytes to the platform installation UI under the alias; the
                // install itself completes outside this method.
                Pkcs12Parser.launchInstallation(context, pendingCert.getAlias(), pendingCert.getCertificateBytes());
            }
        }

        return success;
    }

    /**
     * Calls vpnPolicy.get() without checking, so it may only run while the policy is present,
     * which installCertificate checks first. A null client list counts as not found.
     */
    private boolean isInAnyConnectKeystore(CertificateMetadata serverCertificate) {
        X509Certificate deviceCertificate = null;
        final List<CertificateInfo> vpnClientCertificates = vpnPolicy.get().getClientCertificates("anyconnect");
        if (vpnClientCertificates != null) {
            for (CertificateInfo certInfo : vpnClientCertificates) {
                final X509Certificate vpnCert = ((X509Certificate) certInfo.getCertificate());
                if (matchesCertificate(vpnCert, serverCertificate)) {
                    deviceCertificate = vpnCert;
                    break;
                }
            }
        }

        return deviceCertificate != null;
    }

    private boolean startInteractiveCertInstall(byte[] data, String password, CertificateMetadata certMetadata, String alias,
                                                CertificateType certType, Pkcs12Parser p12Parser) {

        // Devices below Ice Cream Sandwich get a FEATURE_NOT_SUPPORTED error message and a false
        // result, and nothing is installed or queued.
        if (Build.VERSION.SDK_INT < AndroidVersion.ICE_CREAM_SANDWICH.getVersion()) {
            getLogger().error("[SamsungCertificateManager][doStartInteractiveCertInstall] feature is not supported for [%s]", certMetadata.getSerialNumber());
            messageBus.sendMessage(DsMessage.create("", MessageType.FEATURE_NOT_SUPPORTED, MessageSeverity.ERROR));
            return false;
        } else {
            String issuerDn = CertificateUtils.normalizeName(certMetadata.getIssuer());
            String serialNumber = certMetadata.getSerialNumber();

            // The chain's CA certificates are installed right away under the alias, before the
            // PKCS#12 itself is queued for the interactive install.
            installCertificateChain(p12Parser.getCertificateChain(), alias);

            // The parser's private-key data fills the email slot and its certificate data fills
            // the wifi slot; uiMode "ui" marks the entry for the UI flow.
            queueCertificateInstallation(data, certType, password,
                    issuerDn, serialNumber, alias,
                    p12Parser.getPrivateKeyData(), p12Parser.getCertificateData(), "ui");

            return true;
        }
    }

    private boolean deleteCertificateDirty(CertificateMetadata metadata, String issuerDn, String serialNumber) {
        boolean success = true;
        getLogger().info("[SamsungCertificateManager][dirtyCertificateDeletion] : delete certificate in dirty way ...");

        // the stored certificate data is installed again so that it can be removed
        byte[] certData = certificateDataSource.getContent(metadata);
        if (certData == null) {
            getLogger().info("[SamsungCertificateManager][dirtyCertificateDeletion] : data is null. nothing to delete");
        } else {
            String password = certificateDataSource.getPassword(metadata);
            if (password == null) {
                getLogger().info("[SamsungCertificateManager][dirtyCertificateDeletion] : password is null. nothing to delete");
            } else {
                // The type is detected again from the stored bytes, and the normalized alias is
                // written back into the caller's metadata object before the reinstall.
                CertificateType certType = CertificateUtils.detectType(certData, password);
                String alias = Pkcs12Parser.normalizeAlias(metadata.getAlias());
                metadata.setAlias(alias);

                // super is called directly so the AnyConnect copy is skipped; the reinstall result
                // is ignored, and only the removal that follows decides success.
                super.installCertificate(certData, certType, password, metadata, alias);

                success = super.removeCertificate(issuerDn, serialNumber);
            }

        }
        return success;

    }


}
