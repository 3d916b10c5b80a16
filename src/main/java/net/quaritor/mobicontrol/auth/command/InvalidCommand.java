/*
 * Base for script commands that always refuse to run. The subclass supplies a string resource id
 * for the command's label. Execute resolves that label and sends it on the message bus as a
 * feature-not-supported message.
 */
package net.quaritor.mobicontrol.auth.command;

import android.content.Context;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.ds.message.DsMessage;

/**
 * Subclasses differ only in the label resource they return.
 */
public abstract class InvalidCommand implements ScriptCommand {
    private final Context context;
    private final MessageBus messageBus;

    public InvalidCommand(Context context, MessageBus messageBus) {
        this.context = context;
        this.messageBus = messageBus;
    }

    @Override
    public CommandResult execute(String[] args) {
        // The label is resolved through the Context on each call, so it follows the current locale
        // resources.
        messageBus.sendMessage(DsMessage.create(context.getString(getCommandNameId()), MessageType.FEATURE_NOT_SUPPORTED));
        return CommandResult.FAILURE;
    }

    /**
     * Must return a string resource id valid for context.getString.
     */
    protected abstract int getCommandNameId();
}
