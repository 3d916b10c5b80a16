/*
 * Sends doze-exemption start and stop requests to ForegroundService as intents, and keeps a local
 * flag recording which request was sent last. The public overrides delegate to protected internal
 * methods, so subclasses can put a check in front of them and still reuse the intent sending.
 * isDozeExemptionActive reports only that flag, not what the service actually did.
 */
package net.quaritor.mobicontrol.foregroundservice;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Controller to disable Doze mode for the app.
 */
public class DozeExemptionController extends ForegroundController {
    private final Context context;
    private final Logger logger;

    /**
     * Set before the intent goes out, so it tracks the last request sent, not a confirmation from
     * the service.
     */
    protected boolean dozeExemptionActive;

    @Inject
    public DozeExemptionController(final Context context, final Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    @Override
    public void startDozeExemption() {
        startDozeExemptionInternal();
    }

    @Override
    public void stopDozeExemption() {
        stopDozeExemptionInternal();
    }

    @Override
    public boolean isDozeExemptionActive() {
        return dozeExemptionActive;
    }

    protected void startDozeExemptionInternal() {
        logger.debug("[%s][startDozeExemptionServiceInternal]", getClass().getSimpleName());
        dozeExemptionActive = true;
        final Intent intent = new Intent(context, ForegroundService.class);
        // ForegroundService.onStartCommand chooses its branch by this action string, so it must
        // match one of the service's constants exactly.
        intent.setAction(ForegroundService.STARTFOREGROUND_DOZEEXEMPTION_ACTION);
        context.startService(intent);
    }

    protected void stopDozeExemptionInternal() {
        logger.debug("[%s][stopDozeExemptionServiceInternal]", getClass().getSimpleName());
        dozeExemptionActive = false;
        final Intent intent = new Intent(context, ForegroundService.class);
        intent.setAction(ForegroundService.STOPFOREGROUND_DOZEEXEMPTION_ACTION);
        context.startService(intent);
    }
}
