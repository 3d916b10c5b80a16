/*
 * Base of the volume script commands: it holds the volume manager, the message bus and the macro
 * environment that subclasses share. It resolves a user path to one of the manager's mount points
 * and turns each outcome into a server message whose severity follows the result. Subclasses call
 * findMountPoint first and end every path through execute with report.
 */
package net.quaritor.mobicontrol.sdcard.script;

import com.google.common.base.Optional;

import java.io.File;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageSeverity;
import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.sdcard.MountPoint;
import net.quaritor.mobicontrol.sdcard.SdCardException;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;

/**
 * A script command on the device's volumes that reports its outcome to the server.
 */
public abstract class SdCardCommand implements ScriptCommand {
    private final SdCardManager sdCardManager;
    private final MessageBus messageBus;
    private final BaseMacroEnvironment environment;

    protected SdCardCommand(final SdCardManager sdCardManager, final MessageBus messageBus,
                            final BaseMacroEnvironment environment) {
        this.sdCardManager = sdCardManager;
        this.messageBus = messageBus;
        this.environment = environment;
    }

    protected SdCardManager getSdCardManager() {
        return sdCardManager;
    }

    /**
     * The volume whose file or root is the given path (its macros expanded), if the manager lists one.
     */
    protected Optional<MountPoint> findMountPoint(final String path) throws SdCardException {
        // Macros are expanded before the File is built, so the comparison runs on the real path;
        // both sides are File objects, which are equal when their path text is equal, without
        // resolving links.
        final File file = new File(environment.getRealPath(path));
        for (final MountPoint mountPoint : sdCardManager.getMountPoints()) {
            // The first mount point whose file or mount path matches wins; later ones are not
            // checked.
            if (mountPoint.getFile().equals(file) || mountPoint.getMountPath().equals(file)) {
                return Optional.of(mountPoint);
            }
        }
        return Optional.absent();
    }

    /**
     * Sends the text to the server: INFO on success, ERROR on failure; returns the result.
     */
    protected CommandResult report(final CommandResult result, final String format, final Object... args) {
        // Any result other than SUCCESS, not only FAILURE, is sent as ERROR.
        final MessageSeverity severity = result == CommandResult.SUCCESS ? MessageSeverity.INFO : MessageSeverity.ERROR;
        messageBus.sendMessage(DsMessage.create(String.format(format, args), MessageType.CUSTOM_MESSAGE, severity));
        return result;
    }
}
