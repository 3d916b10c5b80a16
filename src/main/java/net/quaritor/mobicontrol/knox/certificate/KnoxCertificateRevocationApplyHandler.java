/*
 * Script command that runs the Knox revocation processor and maps its boolean to a command result,
 * logging an error when Knox refuses.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;

/**
 * The server's apply line for the Knox revocation settings: applies what is stored.
 */
public class KnoxCertificateRevocationApplyHandler implements ScriptCommand {
    private final KnoxCertificateRevocationPolicyProcessor processor;
    private final Logger logger;

    @Inject
    public KnoxCertificateRevocationApplyHandler(final KnoxCertificateRevocationPolicyProcessor processor, final Logger logger) {
        this.processor = processor;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(final String[] args) {
        // The arguments are ignored. The settings applied are whatever is stored at this moment,
        // and a refusal of either setting fails the command.
        if (!processor.apply()) {
            logger.error("[KnoxCertificateRevocationApplyHandler][execute] Knox refused the revocation settings");
            return CommandResult.FAILURE;
        }
        return CommandResult.SUCCESS;
    }
}
