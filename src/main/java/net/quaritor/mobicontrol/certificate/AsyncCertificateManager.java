/*
 * Manages certificates on top of BaseCertificateManager and keeps one INSTALL_CERTIFICATE pending
 * action alongside the pending-install queue. When a certificate is queued, the base class stores
 * it and this class adds the action only if none exists yet. Cancelling deletes the action. On
 * start, a task submitted to the injected executor first clears any CREDENTIAL_STORAGE_UNLOCK
 * action and then tries to install everything queued, so the starting thread is not held up by
 * installation.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.ExecutorService;

import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.device.security.DeviceSecurityManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Singleton
public class AsyncCertificateManager extends BaseCertificateManager {
    private final PendingActionManager pendingActions;
    /**
     * Runs the start-up task. Its threads and lifetime belong to whoever provides it.
     */
    private final ExecutorService executor;

    @Inject
    public AsyncCertificateManager(@NotNull final Context context,
                                   @NotNull final DeviceSecurityManager deviceSecurity,
                                   @NotNull final CertificateInstaller installer,
                                   @NotNull final CertificateRepository metadataLister,
                                   @NotNull final CertificateDataSource metadataStore,
                                   @NotNull final ExecutorService executor,
                                   @NotNull final PendingCertificateStore pendingStorage,
                                   @NotNull final PendingActionManager pendingActions,
                                   @NotNull final MessageBus messageBus,
                                   @NotNull final Logger logger) {

        super(deviceSecurity, installer, metadataLister, metadataStore, pendingStorage,
                messageBus, context, logger);

        this.pendingActions = pendingActions;
        this.executor = executor;
    }

    @Override
    protected void onInitialize() {
        //no-op
    }

    @Override
    protected void registerPendingActions() {
        // Clears leftover credential-storage unlock prompts. This class never adds one itself.
        pendingActions.deleteByType(PendingActionType.CREDENTIAL_STORAGE_UNLOCK);
    }

    /**
     * A pending certificate is shown to the user under the one INSTALL_CERTIFICATE action.
     */
    @Override
    protected void addForPendingInstall(final byte[] certBytes, final CertificateType certType, final String password,
                                        final String issuer, final String serial, final String alias,
                                        @Nullable final byte[] keyBytes, @Nullable final byte[] caBytes,
                                        final String uiMode) {
        super.addForPendingInstall(certBytes, certType, password, issuer, serial, alias, keyBytes, caBytes, uiMode);
        // Checking first stops this method from adding a second action, so three queued
        // certificates still show as a single entry.
        if (pendingActions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).isEmpty()) {
            pendingActions.add(new PendingAction(PendingActionType.INSTALL_CERTIFICATE,
                    getContext().getString(R.string.pending_certificate_installation_label),
                    getContext().getString(R.string.pending_certificate_installation_detail)));
        }
    }

    @Override
    protected void cancelPendingInstallation() {
        pendingActions.deleteByType(PendingActionType.INSTALL_CERTIFICATE);
    }

    @Override
    protected void onStart() {
        // The task is submitted rather than run inline. registerPendingActions runs before
        // installPendingCertificates, so the unlock prompt is gone before installation is tried.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                registerPendingActions();
                installPendingCertificates();
            }
        });
    }
}
