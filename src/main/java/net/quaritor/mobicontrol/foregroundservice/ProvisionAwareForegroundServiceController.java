/*
 * Adds counted foreground-service requests to the provisioning-gated doze-exemption controller,
 * and applies the same provisioning check to them. Public start and stop call the protected
 * internal methods only when isProvisioned is true, and those methods send the
 * STARTFOREGROUND_ACTION and STOPFOREGROUND_ACTION intents. The context and logger are stored
 * again here because the parent's fields are private.
 */
package net.quaritor.mobicontrol.foregroundservice;

import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.provision.ProvisionStateSource;

/**
 * Controller to run Foreground Service for the app once provisioning is completed.
 */
public class ProvisionAwareForegroundServiceController extends ProvisionAwareDozeExemptionController {
    private final Context context;
    private final Logger logger;

    @Inject
    public ProvisionAwareForegroundServiceController(final Context context, final Logger logger, final ProvisionStateSource provisionState) {
        super(context, logger, provisionState);
        this.context = context;
        this.logger = logger;
    }

    @Override
    public void startForegroundService() {
        // A start dropped before provisioning completes is never sent. If a stop then comes after
        // completion, it has no matching start, and the service clamps its count from -1 back to
        // 0.
        if (isProvisioned()) {
            startForegroundServiceInternal();
        }
    }

    @Override
    public void stopForegroundService() {
        // Dropped under the same condition as start, so the start and stop calls made before
        // provisioning completes never reach the service.
        if (isProvisioned()) {
            stopForegroundServiceInternal();
        }
    }

    protected void startForegroundServiceInternal() {
        logger.debug("[%s][startForegroundServiceInternal]", getClass().getSimpleName());
        Intent intent = new Intent(context, ForegroundService.class);
        intent.setAction(ForegroundService.STARTFOREGROUND_ACTION);
        context.startService(intent);
    }

    protected void stopForegroundServiceInternal() {
        logger.debug("[%s][stopForegroundServiceInternal]", getClass().getSimpleName());
        Intent intent = new Intent(context, ForegroundService.class);
        intent.setAction(ForegroundService.STOPFOREGROUND_ACTION);
        context.startService(intent);
    }
}
