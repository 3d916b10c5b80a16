/*
 * Script command that ignores its arguments and posts one informational custom message to the bus,
 * built from a string resource and the agent's display version.
 */
package net.quaritor.mobicontrol.agent.command;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.agent.AgentVersion;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageSeverity;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;

/**
 * mc_ping: answers the server with the agent's version.
 */
public class PingCommand implements ScriptCommand {
    private final Context context;
    private final MessageBus messageBus;
    private final AgentVersion agentVersion;

    @Inject
    public PingCommand(final Context context, final MessageBus messageBus, final AgentVersion agentVersion) {
        this.context = context;
        this.messageBus = messageBus;
        this.agentVersion = agentVersion;
    }

    @Override
    public CommandResult execute(final String[] args) {
        // The reply text is the agent_ping_reply resource with the display version filled in.
        messageBus.sendMessage(DsMessage.create(context.getString(R.string.agent_ping_reply, agentVersion.getDisplayVersion()),
                MessageType.CUSTOM_MESSAGE, MessageSeverity.INFO));
        // Success means only that the message was handed to the bus; nothing here waits for it to
        // reach the server.
        return CommandResult.SUCCESS;
    }
}
