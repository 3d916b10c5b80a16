/*
 * Resets the device passcode from a script argument, then locks the screen. The first argument is
 * trimmed and Base64-decoded, and the result goes to the reset service. The lock screen is
 * requested only after a successful reset, and a lock failure is only logged, so the result stays
 * SUCCESS.
 */
package net.quaritor.mobicontrol.auth.command;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.auth.ResetPassCodeService;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.device.DeviceManager;
import net.quaritor.mobicontrol.device.DeviceManagerException;
import net.quaritor.mobicontrol.util.Base64Codec;

/**
 * The result depends only on the reset step; the screen lock is best effort.
 */
public class ResetPasswordCommand implements ScriptCommand {
    public static final String NAME = "resetpassword";

    private final DeviceManager deviceManager;
    private final ResetPassCodeService resetPassCodeService;
    private final Logger logger;

    @Inject
    ResetPasswordCommand(final DeviceManager deviceManager,
                         final ResetPassCodeService resetPassCodeService,
                         final Logger logger) {
        this.deviceManager = deviceManager;
        this.resetPassCodeService = resetPassCodeService;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(final String[] args) {
        // A missing argument passes an empty string to the decoder rather than failing on the
        // index; extra arguments are ignored.
        final CommandResult result = resetAuthPassword(Base64Codec.decode(args.length > 0 ? args[0].trim() : ""));

        if (CommandResult.SUCCESS.equals(result)) {
            try {
                // Runs only on SUCCESS, so a failed reset leaves the screen as it was.
                deviceManager.lockScreen();
            } catch (final DeviceManagerException e) {
                logger.error("[ResetPasswordCommand][execute] Failed to lock screen", e);
            }
        }

        return result;
    }

    /**
     * Returns FAILURE unless resetPassCode returns normally.
     */
    private CommandResult resetAuthPassword(final String password) {
        CommandResult result = CommandResult.FAILURE;
        try {
            // A null from the decode step is treated as an unreadable password, and the service is
            // never called.
            if (password == null) {
                logger.error("resetAuthPassword() failed, new password could not be retrieved.");
            } else {
                this.resetPassCodeService.resetPassCode(password);
                result = CommandResult.SUCCESS;
                logger.info("Reset Password executed");
            }
        } catch (final Exception e) {
            logger.error("resetAuthPassword() failed", e);
        }

        return result;
    }
}
