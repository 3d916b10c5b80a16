/*
 * Script command that reads a certificate file into memory and hands its bytes, detected type,
 * password and UI mode to the certificate manager, which installs it or keeps it pending.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.CommandExecutionException;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;

/**
 * certimport FILE [PASSWORD [silent|ui]]: installs the certificate (DER/PEM or PKCS12) the server
 * put in the file.
 */
public class CertImportCommand implements ScriptCommand {
    private final CertificateManager certificateManager;
    private final Logger logger;

    @Inject
    public CertImportCommand(final CertificateManager certificateManager, final Logger logger) {
        this.certificateManager = certificateManager;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(final String[] args) throws CommandExecutionException {
        // A missing or blank file argument fails before any file access is tried.
        if (args.length == 0 || args[0].isEmpty()) {
            logger.warn("[CertImportCommand][execute] No certificate file given");
            return CommandResult.FAILURE;
        }
        final File file = new File(args[0]);
        // Optional arguments take defaults: "certimport cert.p12 secret" gives password "secret"
        // and the silent mode of PendingCertificateStore.
        final String password = args.length > 1 ? args[1] : "";
        final String uiMode = args.length > 2 ? args[2] : PendingCertificateStore.SILENT_MODE;
        final byte[] data;
        try {
            // The whole file is read at once; a read failure becomes a CommandExecutionException
            // carrying the cause, not a FAILURE result.
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new CommandExecutionException("Cannot read " + file, e);
        }
        // The type is judged from the bytes alone, and getName() drops the directory, so
        // "/sdcard/a/cert.p12" is named "cert.p12".
        final boolean added = certificateManager.addCertificate(file.getName(), data,
                CertificateUtils.detectType(data, password), password, uiMode);
        return added ? CommandResult.SUCCESS : CommandResult.FAILURE;
    }
}
