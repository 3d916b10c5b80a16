package net.quaritor.mobicontrol.certificate;

import android.content.Context;

import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;

import net.quaritor.mobicontrol.device.security.DeviceSecurityManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

import org.jetbrains.annotations.NotNull;

/**
 * Start-up work runs on the injected executor, so onStart returns without waiting for installs.
 */
public class AsyncCertificateManager extends BaseCertificateManager {
    private final PendingActionManager pendingActions;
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
        // Only the unlock action is cleared; install actions are kept.
        pendingActions.deleteByType(PendingActionType.CREDENTIAL_STORAGE_UNLOCK);
    }

    @Override
    protected void onStart() {
        // Stale pending actions are reset before pending certificates are installed, and both run
        // off the calling thread.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                registerPendingActions();
                installPendingCertificates();
            }
        });
    }
}
