/*
 * Adds counted foreground-service requests on top of the inherited doze-exemption requests.
 * startForegroundService and stopForegroundService send STARTFOREGROUND_ACTION and
 * STOPFOREGROUND_ACTION intents, which the service counts up and down. The context and logger are
 * stored again here because the parent's fields are private.
 */
package net.quaritor.mobicontrol.foregroundservice;

import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

public class ForegroundServiceController extends DozeExemptionController {
    private final Context context;
    private final Logger logger;

    @Inject
    public ForegroundServiceController(final Context context, final Logger logger) {
        super(context, logger);
        this.context = context;
        this.logger = logger;
    }

    @Override
    public void startForegroundService() {
        logger.debug("[%s][startService] start foreground service", getClass().getSimpleName());
        final Intent intent = new Intent(context, ForegroundService.class);
        intent.setAction(ForegroundService.STARTFOREGROUND_ACTION);
        // Each call raises the service's request count by one, so it needs one matching
        // stopForegroundService before the delayed shutdown can begin.
        context.startService(intent);
    }

    @Override
    public void stopForegroundService() {
        logger.debug("[%s][stopService] stop foreground service", getClass().getSimpleName());
        final Intent intent = new Intent(context, ForegroundService.class);
        intent.setAction(ForegroundService.STOPFOREGROUND_ACTION);
        context.startService(intent);
    }
}
