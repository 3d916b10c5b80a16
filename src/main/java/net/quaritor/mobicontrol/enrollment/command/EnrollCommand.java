/*
 * Script command that enrolls the agent by writing the activation state to secure storage. It
 * first checks with AgentManager that a connection configuration exists.
 */
package net.quaritor.mobicontrol.enrollment.command;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingValue;

/**
 * __enroll: marks the agent enrolled (activation state 1); only an agent with a connection
 * configuration can enroll.
 */
public class EnrollCommand implements ScriptCommand {
    /**
     * The value stored under ACTIVATION_STATE for an enrolled agent.
     */
    static final int ENROLLED = 1;

    private final AgentManager agentManager;
    private final SecureStorage storage;
    private final Logger logger;

    @Inject
    public EnrollCommand(final AgentManager agentManager, final SecureStorage storage, final Logger logger) {
        this.agentManager = agentManager;
        this.storage = storage;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(final String[] args) {
        // Without a configuration nothing is written, so the stored activation state stays as it
        // was and the command fails.
        if (!agentManager.hasConnectionConfiguration()) {
            logger.warn("[EnrollCommand][execute] no connection configuration, not enrolled");
            return CommandResult.FAILURE;
        }
        // The arguments are ignored. Running the command again writes the same value and succeeds
        // again.
        storage.setValue(AgentManager.ACTIVATION_STATE, SettingValue.fromInt(ENROLLED));
        logger.info("[EnrollCommand][execute] enrolled");
        return CommandResult.SUCCESS;
    }
}
