/*
 * Runs the set-auth script command as one fixed sequence. It switches the admin director to user
 * mode, asks the subclass whether a policy exists, then calls the processor's apply or wipe step
 * with reporting. It writes an event-journal entry only when that step returns. Subclasses supply
 * only isPolicyAvailable and reach the shared password store through its getter.
 */
package net.quaritor.mobicontrol.auth.command;

import android.content.Context;
import android.util.Log;

import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.ap.EventJournal;
import net.quaritor.mobicontrol.auth.PasswordPolicyStorage;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.cu.AuthPolicyProcessor;
import net.quaritor.mobicontrol.cu.AuthProcessorException;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.script.CommandResult;

/**
 * Base auth command that can be used for different types of password.
 * Applies the password policy when one is available, otherwise the lock is removed.
 */
public abstract class BaseSetAuthCommand implements ScriptCommand {
    /**
     * Script name of the command; it is shared by both subclasses.
     */
    public static final String NAME = "__setauth";

    private final AuthPolicyProcessor processor;
    private final EventJournal journal;
    private final Context context;
    private final AdminModeDirector adminModeDirector;
    private final PasswordPolicyStorage passwordPolicyStorage;

    public BaseSetAuthCommand(AuthPolicyProcessor processor,
                              EventJournal journal,
                              Context context,
                              AdminModeDirector adminModeDirector,
                              PasswordPolicyStorage passwordPolicyStorage) {
        this.processor = processor;
        this.context = context;
        this.journal = journal;
        this.adminModeDirector = adminModeDirector;
        this.passwordPolicyStorage = passwordPolicyStorage;
    }

    @Override
    public CommandResult execute(String[] args) {
        CommandResult result;
        try {
            // Runs inside the try before the availability check, so every processor call happens
            // after user mode has been entered.
            adminModeDirector.enterUserMode();
            // The subclass answer is read fresh on each execute call, not cached.
            if (isPolicyAvailable()) {
                processor.applyWithReporting();
            } else {
                processor.wipeWithReporting();
            }
            // Reached only if the apply or wipe call returned without throwing, so a failure never
            // logs the auth action.
            journal.log(context.getString(R.string.str_eventlog_action_auth));
            result = CommandResult.SUCCESS;
        } catch (AuthProcessorException e) {
            // Only AuthProcessorException becomes FAILURE; any other exception propagates out of
            // execute.
            Log.e("soti", String.format("[%s] [execute] - failed applying auth policy, err=%s", getClass(), e), e);
            result = CommandResult.FAILURE;
        }

        return result;
    }

    /**
     * Chooses between applyWithReporting (true) and wipeWithReporting (false) in execute.
     */
    protected abstract boolean isPolicyAvailable();

    /**
     * Lets subclasses query the device password store without holding their own reference.
     */
    protected PasswordPolicyStorage getPasswordPolicyStorage() {
        return passwordPolicyStorage;
    }
}
