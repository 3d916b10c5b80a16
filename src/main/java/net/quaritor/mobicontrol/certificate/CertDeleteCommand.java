/*
 * Script command that removes a certificate by issuer and serial number, passing the work to the
 * bound certificate manager and turning its boolean into a command result.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import java.util.Arrays;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;

/**
 * certdelete ISSUER SERIAL: removes the certificate from the device and the inventory. The issuer
 * is every word before the serial number.
 */
public class CertDeleteCommand implements ScriptCommand {
    private final CertificateManager certificateManager;
    private final Logger logger;

    @Inject
    public CertDeleteCommand(final CertificateManager certificateManager, final Logger logger) {
        this.certificateManager = certificateManager;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(final String[] args) {
        // At least one issuer word plus the serial are needed; fewer arguments fail without
        // reaching the manager.
        if (args.length < 2) {
            logger.warn("[CertDeleteCommand][execute] Expected issuer and serial number");
            return CommandResult.FAILURE;
        }
        // Rejoins the words the issuer was split into: ["CN=Root", "CA,", "O=Example", "1A2B"]
        // gives issuer "CN=Root CA, O=Example" and serial "1A2B".
        final String issuer = String.join(" ", Arrays.copyOf(args, args.length - 1));
        return certificateManager.removeCertificate(issuer, args[args.length - 1]) ? CommandResult.SUCCESS : CommandResult.FAILURE;
    }
}
