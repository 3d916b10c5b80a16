/*
 * Runs the list_volumes script command: it walks the manager's mount points, builds one line of
 * volume and state pairs separated by semicolons, and reports it; any arguments are ignored.
 */
package net.quaritor.mobicontrol.sdcard.script;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.sdcard.MountPoint;
import net.quaritor.mobicontrol.sdcard.SdCardException;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.script.CommandResult;

/**
 * "list_volumes": reports each volume with its state, and whether it is emulated or removable.
 */
public class ListVolumesCommand extends SdCardCommand {
    @Inject
    ListVolumesCommand(final SdCardManager sdCardManager, final MessageBus messageBus, final BaseMacroEnvironment environment) {
        super(sdCardManager, messageBus, environment);
    }

    @Override
    public CommandResult execute(final String[] args) {
        try {
            final StringBuilder volumes = new StringBuilder();
            for (final MountPoint mountPoint : getSdCardManager().getMountPoints()) {
                // The separator goes before every entry but the first, so two volumes give
                // "<first> <state>; <second> <state>", each name being the mount point's toString.
                volumes.append(volumes.length() == 0 ? "" : "; ").append(mountPoint).append(' ').append(mountPoint.getState());
            }
            // With no mount points the report still succeeds, with nothing after "Volumes: ".
            return report(CommandResult.SUCCESS, "Volumes: %s", volumes);
        } catch (SdCardException e) {
            return report(CommandResult.FAILURE, "Volumes can't be listed: %s", e.getMessage());
        }
    }
}
