/*
 * Extends BaseCertificateManager for Zebra devices in three ways. Metadata is read by first
 * opening the bytes as a PKCS12 key store. A locked credential storage is force-unlocked before
 * installing. Queued certificates are installed on an executor thread when the manager starts.
 * unlockCredentialStorage is what the boot-complete listener calls to open storage when
 * certificates are recorded.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;

import net.quaritor.mobicontrol.device.security.DeviceSecurityManager;
import net.quaritor.mobicontrol.device.security.PasswordRequirement;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Installs Pending Certificates in a separate thread
 */
public class ZebraCertificateManager extends BaseCertificateManager {
    private final ExecutorService executor;
    private final DeviceSecurityManager deviceSecurity;
    private final Logger logger;

    @Inject
    public ZebraCertificateManager(final CertificateInstaller installer,
                                   final DeviceSecurityManager deviceSecurity,
                                   final PersistentCertificateMetadataStorage metadataStorage,
                                   final CertificateDataSource metadataStore,
                                   final PendingCertificateStore pendingStorage,
                                   final ExecutorService executor,
                                   final MessageBus messageBus,
                                   final Context context,
                                   final Logger logger) {

        super(deviceSecurity, installer, metadataStorage, metadataStore, pendingStorage, messageBus, context, logger);
        this.executor = executor;
        this.deviceSecurity = deviceSecurity;
        this.logger = logger;
    }

    @Override
    protected void onInitialize() {
        // no-op
    }

    @Override
    protected Optional<CertificateMetadata> readCertificateMetadata(final byte[] raw, final String password) {
        CertificateMetadata certificate = null;
        try {
            // Only the first alias the key store lists is read. For a bundle with several entries,
            // the metadata comes from whichever alias comes first.
            final KeyStore keyStore = KeyStore.getInstance(CertificateType.PKCS12.asString());
            final InputStream keyStream = new ByteArrayInputStream(raw);
            keyStore.load(keyStream, password.toCharArray());
            final Enumeration<String> e = keyStore.aliases();
            // An empty store throws NoSuchElementException here; it is caught below and leads to
            // the fallback.
            final String alias = e.nextElement();
            // A non-X509 entry throws ClassCastException, which is caught. A missing entry leaves
            // the result null.
            final X509Certificate x509Cert = (X509Certificate) keyStore.getCertificate(alias);
            certificate = x509Cert != null
                    ? new CertificateMetadata(alias, x509Cert, CertificateOrigin.MANAGED) : null;
        } catch (KeyStoreException e) {
            logException(e);
        } catch (CertificateException e) {
            logException(e);
        } catch (NoSuchAlgorithmException e) {
            logException(e);
        } catch (IOException e) {
            logException(e);
        } catch (ClassCastException e) {
            logException(e);
        } catch (NoSuchElementException e) {
            logException(e);
        }
        // Any failure or null result falls back to the superclass, so bytes that are not a PKCS12
        // store are still read by the base logic.
        return certificate != null ? Optional.of(certificate) : super.readCertificateMetadata(raw, password);
    }

    private void logException(final Exception ex) {
        // All six caught exception types are logged here with the same message.
        getLogger().error("[ZebraCertificateManager][getCertificateMetaData] Failed", ex);
    }

    @Override
    protected void registerPendingActions() {
        // no-op
    }

    @Override
    protected void onStart() {
        // Submitted so that onStart returns at once. Unlike AsyncCertificateManager, no pending
        // actions are cleared first.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                installPendingCertificates();
            }
        });
    }

    @Override
    protected boolean isCredentialStorageUsable(final byte[] certBytes, final CertificateType type,
                                                final String password, final CertificateMetadata metadata) {
        boolean unlocked = true;

        PasswordRequirement state = deviceSecurity.getCredentialStorageState();
        // Only attempt to force unlock if the state of the credential storage is anything other than accessible
        if (state != PasswordRequirement.USABLE) {
            logger.warn("[ZebraCertificateManager][isCredentialStorageUsable]Certificate storage is unusable. State[%s]. Attempting to force unlock and then install", state);
            // The result of the unlock call becomes the return value. When the state is already
            // USABLE, no unlock is tried and true is returned.
            unlocked = deviceSecurity.unlockCredentialStorage(false);
        }

        return unlocked;
    }

    void unlockCredentialStorage() {
        // Passes true, unlike the false used before installs. CertBootCompleteListener calls this
        // when certificates are recorded.
        deviceSecurity.unlockCredentialStorage(true);
    }
}
