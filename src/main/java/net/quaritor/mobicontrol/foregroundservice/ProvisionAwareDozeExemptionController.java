/*
 * Lets doze-exemption start and stop through only after provisioning has completed. Until then
 * both calls do nothing, leaving the active flag and the service untouched. A dropped call is not
 * queued or replayed once provisioning finishes.
 */
package net.quaritor.mobicontrol.foregroundservice;

import android.content.Context;

import javax.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.provision.ProvisionStage;
import net.quaritor.mobicontrol.provision.ProvisionStateSource;

/**
 * Controller to disable Doze mode for the app once provisioning is completed.
 */
public class ProvisionAwareDozeExemptionController extends DozeExemptionController {
    private final ProvisionStateSource provisionState;

    @Inject
    public ProvisionAwareDozeExemptionController(final Context context, final Logger logger, final ProvisionStateSource provisionState) {
        super(context, logger);
        this.provisionState = provisionState;
    }

    @Override
    public void startDozeExemption() {
        if (isProvisioned()) {
            startDozeExemptionInternal();
        }
    }

    @Override
    public void stopDozeExemption() {
        if (isProvisioned()) {
            stopDozeExemptionInternal();
        }
    }

    protected boolean isProvisioned() {
        // Reads the current stage on every call, so the same instance starts passing requests
        // through as soon as the source reports completion.
        return ProvisionStage.COMPLETED_PROVISION.getStage() == provisionState.getCurrentStage();
    }
}
