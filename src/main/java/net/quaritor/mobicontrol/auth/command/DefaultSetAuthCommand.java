/*
 * The plain set-auth command: it applies the policy only when the device password store reports
 * one, and otherwise wipes it through the shared base-class flow.
 */
package net.quaritor.mobicontrol.auth.command;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.ap.EventJournal;
import net.quaritor.mobicontrol.auth.Auth;
import net.quaritor.mobicontrol.auth.PasswordPolicyStorage;
import net.quaritor.mobicontrol.cu.AuthPolicyProcessor;

/**
 * Unlike the managed-profile variant, this one never looks at a profile-level store.
 */
public class DefaultSetAuthCommand extends BaseSetAuthCommand {
    @Inject
    public DefaultSetAuthCommand(@Auth AuthPolicyProcessor processor,
                                 EventJournal journal,
                                 Context context,
                                 AdminModeDirector adminModeDirector,
                                 PasswordPolicyStorage passwordPolicyStorage) {
        super(processor, journal, context, adminModeDirector, passwordPolicyStorage);
    }

    @Override
    protected boolean isPolicyAvailable() {
        // Only the device store decides; false leads execute to call wipeWithReporting.
        return getPasswordPolicyStorage().isPolicyAvailable();
    }
}
