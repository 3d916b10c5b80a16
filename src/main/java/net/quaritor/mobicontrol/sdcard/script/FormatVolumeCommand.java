/*
 * Runs the format_volume script command: it resolves the path to one of the manager's volumes,
 * unmounts it, asks the manager to format the volume's file, and mounts it back only when the
 * format succeeded. Every outcome, including a wrong argument count or an unknown path, goes
 * through report, so each call sends exactly one message to the server.
 */
package net.quaritor.mobicontrol.sdcard.script;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.io.File;

import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.sdcard.MountPoint;
import net.quaritor.mobicontrol.sdcard.SdCardException;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.sdcard.SdCardResult;
import net.quaritor.mobicontrol.script.CommandResult;

/**
 * "format_volume PATH": unmounts the volume (stopping the processes that use it), formats it and
 * mounts it again, then reports the format result.
 */
public class FormatVolumeCommand extends SdCardCommand {
    @Inject
    FormatVolumeCommand(final SdCardManager sdCardManager, final MessageBus messageBus, final BaseMacroEnvironment environment) {
        super(sdCardManager, messageBus, environment);
    }

    @Override
    public CommandResult execute(final String[] args) {
        if (args.length != 1) {
            return report(CommandResult.FAILURE, "Usage: format_volume PATH");
        }
        try {
            final Optional<MountPoint> mountPoint = findMountPoint(args[0]);
            if (!mountPoint.isPresent()) {
                return report(CommandResult.FAILURE, "No volume %s", args[0]);
            }
            final File file = mountPoint.get().getFile();
            mountPoint.get().unmount(true);
            // Any result other than SD_CARD_RESULT_SUCCEEDED counts as a failure; then no mount
            // follows, so the volume stays unmounted and the reported state shows that.
            final SdCardResult result = getSdCardManager().formatVolume(file);
            if (result == SdCardResult.SD_CARD_RESULT_SUCCEEDED) {
                mountPoint.get().mount();
            }
            return report(result == SdCardResult.SD_CARD_RESULT_SUCCEEDED ? CommandResult.SUCCESS : CommandResult.FAILURE,
                    "Format of %s: %s, now %s", file, result, mountPoint.get().getState());
        } catch (SdCardException e) {
            // An SdCardException from lookup, unmount, format or mount ends here; the message
            // names the path as given, since the resolved file is declared inside the try and is
            // out of scope here.
            return report(CommandResult.FAILURE, "Format of %s failed: %s", args[0], e.getMessage());
        }
    }
}
