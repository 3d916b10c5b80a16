/*
 * Script command that runs the Knox certificate policy processor and maps its boolean to a command
 * result, logging an error when Knox refuses.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;

/**
 * The server's apply line for the Knox certificate policy: applies what is stored.
 */
public class KnoxCertificatePolicyApplyHandler implements ScriptCommand {
    private final KnoxCertificatePolicyProcessor processor;
    private final Logger logger;

    @Inject
    public KnoxCertificatePolicyApplyHandler(final KnoxCertificatePolicyProcessor processor, final Logger logger) {
        this.processor = processor;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(final String[] args) {
        // The arguments are ignored. The policy applied is whatever KnoxCertificatePolicyStorage
        // holds at this moment, and a refusal of any one rule fails the whole command.
        if (!processor.apply()) {
            logger.error("[KnoxCertificatePolicyApplyHandler][execute] Knox refused the certificate policy");
            return CommandResult.FAILURE;
        }
        return CommandResult.SUCCESS;
    }
}
