/*
 * Refusal command for unlocking: it reports the disable-password-lock label as not supported.
 */
package net.quaritor.mobicontrol.auth.command;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.common.CommandStrings;

public class InvalidUnlockCommand extends InvalidCommand {
    @Inject
    public InvalidUnlockCommand(Context context, MessageBus messageBus) {
        super(context, messageBus);
    }

    @Override
    protected int getCommandNameId() {
        // The label sent with the feature-not-supported message.
        return CommandStrings.Labels.disable_password_lock;
    }
}
