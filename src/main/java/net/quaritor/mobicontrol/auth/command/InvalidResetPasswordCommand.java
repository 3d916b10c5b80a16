/*
 * Refusal command for password reset: it reports the reset-password label as not supported.
 */
package net.quaritor.mobicontrol.auth.command;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.common.CommandStrings;

public class InvalidResetPasswordCommand extends InvalidCommand {
    @Inject
    public InvalidResetPasswordCommand(Context context, MessageBus messageBus) {
        super(context, messageBus);
    }

    @Override
    protected int getCommandNameId() {
        // Resource id resolved by the base class when the refusal is sent.
        return CommandStrings.Labels.reset_password;
    }
}
