/*
 * Clears the device passcode through the reset service, unless storage encryption appears to need
 * a password. The first argument "-f", in any case, skips that check entirely. The check reads the
 * encryption processor and settings storage first and falls back to the system storage-encryption
 * status. A refusal sends a warning on the message bus, while a successful reset is written to the
 * logger and the event journal.
 */
package net.quaritor.mobicontrol.auth.command;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.am.EncryptionSettingsStorage;
import net.quaritor.mobicontrol.am.StorageEncryptionProcessor;
import net.quaritor.mobicontrol.ap.EventJournal;
import net.quaritor.mobicontrol.auth.PasswordPolicyException;
import net.quaritor.mobicontrol.auth.ResetPassCodeService;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageSeverity;
import net.quaritor.mobicontrol.util.Preconditions;

import org.jetbrains.annotations.NotNull;

/**
 * This command clears the device password unless storage encryption still requires one.
 * The force flag skips that check.
 */
@Deprecated
public class UnlockCommand implements ScriptCommand {
    /**
     * Script name under which this command is registered.
     */
    public static final String NAME = "unlock";

    /**
     * Compared case-insensitively against the first argument only, so "-F" also forces.
     */
    private static final String FLAG_FORCE = "-f";

    private final Logger logger;
    private final Context context;
    private final EventJournal journal;
    private final ResetPassCodeService resetPassCodeService;
    private final StorageEncryptionProcessor encryptionProcessor;
    private final EncryptionSettingsStorage encryptionSettingsStorage;
    private final MessageBus messageBus;

    @Inject
    UnlockCommand(@NotNull Context context,
                  @NotNull EventJournal journal,
                  Logger logger,
                  @NotNull ResetPassCodeService resetPassCodeService,
                  @NotNull StorageEncryptionProcessor encryptionProcessor,
                  @NotNull EncryptionSettingsStorage encryptionSettingsStorage,
                  @NotNull MessageBus messageBus) {
        // Fails fast at construction for the checked dependencies, so execute does not have to
        // test them.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(journal);
        Preconditions.checkNotNull(resetPassCodeService);
        Preconditions.checkNotNull(encryptionSettingsStorage, "encryptionSettingsStorage parameter can't be null.");
        Preconditions.checkNotNull(messageBus, "messageBus parameter can't be null.");

        this.context = context;
        this.journal = journal;
        this.logger = logger;
        this.resetPassCodeService = resetPassCodeService;
        this.encryptionProcessor = encryptionProcessor;
        this.encryptionSettingsStorage = encryptionSettingsStorage;
        this.messageBus = messageBus;
    }

    @Override
    public CommandResult execute(String[] args) {
        // Check for Force flag otherwise check if there is pending encryption key requirement.
        if (!(args.length > 0 && FLAG_FORCE.equalsIgnoreCase(args[0])) && checkPasswordRequirement()) {
                // Reached only without the force flag and when checkPasswordRequirement returned
                // true. Because of short-circuiting, a forced call never evaluates the
                // requirement.
                logger.debug("*** Password unlock is not allowed while device is encrypted ***");
                // The user-facing refusal is sent as a DEVICE_ERROR with WARN severity, not as an
                // error.
                messageBus.sendMessage(DsMessage.create(context.getString(R.string.str_eventlog_action_unlock_not_allowed), MessageType.DEVICE_ERROR, MessageSeverity.WARN));
                return CommandResult.FAILURE;
        } else {
            try {
                // Calls the reset service with an empty string; the outcome depends entirely on
                // that service.
                resetPassCodeService.resetPassCode("");
                // The same resolved text goes to both the logger and the event journal.
                String message = context.getResources().getString(R.string.str_eventlog_action_unlock);
                logger.info(message);
                journal.log(message);
            } catch (PasswordPolicyException e) {
                String error = String.format("[%s][execute] - failed resetting password, err=%s", getClass(), e);
                logger.error(error, e);
                return CommandResult.FAILURE;
            }

            return CommandResult.SUCCESS;
        }
    }

    /**
     * True when any of four local signals is set: already encrypted, encryption in progress,
     * encryption required, or encryption pending. Only when all four are false does it ask
     * DevicePolicyManager, where ACTIVATING or ACTIVE counts as required. For example, all four
     * false with status ACTIVE gives true, and INACTIVE gives false.
     */
    private boolean checkPasswordRequirement() {
        boolean isRequired = false;
        if (!encryptionProcessor.isEncrypted() && !encryptionProcessor.isEncryptionInProgress() && !encryptionSettingsStorage.isEncryptionRequired() && !encryptionSettingsStorage.isEncryptionPending()) {
            // Fall back to the storage encryption status reported by the system.
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // A missing system service leaves isRequired false, which allows the unlock.
            if (devicePolicyManager != null) {
                int state = devicePolicyManager.getStorageEncryptionStatus();
                isRequired = (state == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING || state == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
            }
        } else {
            isRequired = true;
        }
        return isRequired;
    }
}
