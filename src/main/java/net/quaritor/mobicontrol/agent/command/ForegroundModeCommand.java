/*
 * Script command that starts or stops the foreground service according to its first argument and
 * reports success or failure to the script runner.
 */
package net.quaritor.mobicontrol.agent.command;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.foregroundservice.ForegroundController;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;

/**
 * foregroundmode start|stop: starts or stops the agent's foreground service.
 */
public class ForegroundModeCommand implements ScriptCommand {
    private final ForegroundController foregroundController;
    private final Logger logger;

    @Inject
    public ForegroundModeCommand(final ForegroundController foregroundController, final Logger logger) {
        this.foregroundController = foregroundController;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(final String[] args) {
        // With no arguments the mode is empty and falls through to the failure branch; arguments
        // after the first are ignored.
        final String mode = args.length > 0 ? args[0] : "";
        // The match ignores case, so 'START' and 'Stop' are both accepted.
        if ("start".equalsIgnoreCase(mode)) {
            foregroundController.startForegroundService();
        } else if ("stop".equalsIgnoreCase(mode)) {
            foregroundController.stopForegroundService();
        } else {
            logger.warn("[ForegroundModeCommand][execute] expected start or stop, got '%s'", mode);
            // Only an unknown mode fails; start and stop report success without checking what the
            // controller did.
            return CommandResult.FAILURE;
        }
        return CommandResult.SUCCESS;
    }
}
