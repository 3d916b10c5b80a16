/*
 * Decides whether the set-auth command applies or wipes the auth policy, for a setup that has both
 * a device and a managed-profile password policy. Either storage reporting a policy is enough to
 * choose apply; the shared execute flow comes from the base class.
 */
package net.quaritor.mobicontrol.auth.command;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.ap.EventJournal;
import net.quaritor.mobicontrol.auth.Auth;
import net.quaritor.mobicontrol.auth.PasswordPolicyStorage;
import net.quaritor.mobicontrol.auth.ProfilePasswordPolicyStorage;
import net.quaritor.mobicontrol.cu.AuthPolicyProcessor;

/**
 * The set-auth variant that also consults the profile-level policy store.
 */
public class Afw70ManagedProfileSetAuthCommand extends BaseSetAuthCommand {
    /**
     * Second policy store, queried only in isPolicyAvailable next to the inherited device store.
     */
    private final ProfilePasswordPolicyStorage profilePasswordPolicyStorage;

    @Inject
    public Afw70ManagedProfileSetAuthCommand(@Auth AuthPolicyProcessor processor,
                                             EventJournal journal, Context context,
                                             AdminModeDirector adminModeDirector,
                                             PasswordPolicyStorage passwordPolicyStorage,
                                             ProfilePasswordPolicyStorage profilePasswordPolicyStorage) {
        super(processor, journal, context, adminModeDirector, passwordPolicyStorage);
        this.profilePasswordPolicyStorage = profilePasswordPolicyStorage;
    }

    @Override
    protected boolean isPolicyAvailable() {
        // Short-circuits, so the profile store is read only when the device store reports no
        // policy.
        return getPasswordPolicyStorage().isPolicyAvailable() || profilePasswordPolicyStorage.isProfilePolicyAvailable();
    }
}
