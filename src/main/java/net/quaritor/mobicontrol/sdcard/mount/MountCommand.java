/*
 * Script command that mounts or unmounts one volume or all of them through SdCardManager and
 * reports the outcome through report, inherited from SdCardCommand. With no path it acts on all
 * volumes and judges success by reading every volume's state afterwards. With a path it finds the
 * MountPoint and judges by the result or the state. Any SdCardException during the action or the
 * state reads becomes FAILURE with its message.
 */
package net.quaritor.mobicontrol.sdcard.mount;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.sdcard.MountPoint;
import net.quaritor.mobicontrol.sdcard.SdCardException;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.sdcard.SdCardResult;
import net.quaritor.mobicontrol.sdcard.SdCardState;
import net.quaritor.mobicontrol.sdcard.script.SdCardCommand;
import net.quaritor.mobicontrol.script.CommandResult;

/**
 * "mount [PATH]" mounts the volume, or every volume; "mount -u [PATH]" unmounts it, or every
 * volume, stopping the processes that use it.
 */
public class MountCommand extends SdCardCommand {
    public static final String NAME = "mount";
    private static final String UNMOUNT = "-u";

    @Inject
    MountCommand(final SdCardManager sdCardManager, final MessageBus messageBus, final BaseMacroEnvironment environment) {
        super(sdCardManager, messageBus, environment);
    }

    @Override
    public CommandResult execute(final String[] args) {
        final boolean unmount = args.length > 0 && args[0].equals(UNMOUNT);
        // The path is the last argument if any is left after an optional -u: "mount -u" gives
        // null, "mount -u /mnt/sd" gives "/mnt/sd", and words before the last are ignored.
        final String path = args.length > (unmount ? 1 : 0) ? args[args.length - 1] : null;
        try {
            if (path == null) {
                if (unmount) {
                    getSdCardManager().unmountAll();
                } else {
                    getSdCardManager().mountAll();
                }
                // LinkedHashMap keeps the getMountPoints order in the report text.
                final Map<File, SdCardState> states = new LinkedHashMap<>();
                for (final MountPoint volume : getSdCardManager().getMountPoints()) {
                    states.put(volume.getFile(), volume.getState());
                }
                final int mounted = Collections.frequency(states.values(), SdCardState.SD_CARD_MOUNTED);
                // For example, three volumes with two mounted after mountAll give FAILURE; with no
                // volumes, mounted is 0 and equals size, so both forms succeed.
                return report((unmount ? mounted == 0 : mounted == states.size()) ? CommandResult.SUCCESS : CommandResult.FAILURE,
                        "%s of all volumes, now %s", unmount ? "Unmount" : "Mount", states);
            }
            final Optional<MountPoint> mountPoint = findMountPoint(path);
            if (!mountPoint.isPresent()) {
                return report(CommandResult.FAILURE, "No volume %s", path);
            }
            if (unmount) {
                mountPoint.get().unmount(true);
                // Unmount success is read from the state afterwards, so any state other than
                // mounted counts as success.
                return report(mountPoint.get().isMounted() ? CommandResult.FAILURE : CommandResult.SUCCESS,
                        "%s is %s", path, mountPoint.get().getState());
            }
            final SdCardResult result = mountPoint.get().mount();
            // Mount success comes from the manager's result alone; the state is only shown in the
            // report.
            return report(result == SdCardResult.SD_CARD_RESULT_SUCCEEDED ? CommandResult.SUCCESS : CommandResult.FAILURE,
                    "Mount of %s: %s, now %s", path, result, mountPoint.get().getState());
        } catch (SdCardException e) {
            return report(CommandResult.FAILURE, "%s of %s failed: %s", unmount ? "Unmount" : "Mount", path, e.getMessage());
        }
    }
}
