/*
 * Calls DevicePolicyManager.resetPassword and publishes the outcome on the bus before telling the
 * caller. A refusal and a SecurityException both end as a RESET_PASSWORD message with success
 * false, followed by a PasswordPolicyException.
 */
package net.quaritor.mobicontrol.auth;

import android.app.admin.DevicePolicyManager;
import android.os.Bundle;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.ContainerExtras;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Sets the device passcode (an empty one removes it) and reports the result with
 * {@link #RESET_PASSWORD}, whose {@code success} extra tells whether the device took it.
 */
public class ResetPassCodeService {
    public static final String RESET_PASSWORD = "net.quaritor.mobicontrol.auth.RESET_PASSWORD";
    public static final String EXTRA_SUCCESS = "success";

    private final DevicePolicyManager devicePolicyManager;
    private final MessageBus messageBus;
    private final Logger logger;

    @Inject
    public ResetPassCodeService(final DevicePolicyManager devicePolicyManager, final MessageBus messageBus, final Logger logger) {
        this.devicePolicyManager = devicePolicyManager;
        this.messageBus = messageBus;
        this.logger = logger;
    }

    public void resetPassCode(final String password) throws PasswordPolicyException {
        boolean success;
        try {
            // Flags 0 asks for no extra reset options; the call returns false when the device does
            // not accept the passcode.
            success = devicePolicyManager.resetPassword(password, 0);
        } catch (SecurityException e) {
            // The exception is logged and folded into a plain failure so that the message below is
            // still sent.
            logger.error(e, "[ResetPassCodeService][resetPassCode] the device refused the reset");
            success = false;
        }
        final Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_SUCCESS, success);
        // Sent on both outcomes and before any throw, so bus listeners learn of a failure even
        // when the caller handles the exception.
        messageBus.sendMessage(new Message2(RESET_PASSWORD, "", new ContainerExtras(extras)));
        if (!success) {
            throw new PasswordPolicyException("The device did not take the new passcode");
        }
    }
}
