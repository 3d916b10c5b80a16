/*
 * Follows the same reading rules as PasswordPolicyStorage but on the ProfilePasswordPolicy
 * section, so a profile policy is present only when its own quality is stored.
 */
package net.quaritor.mobicontrol.auth;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SecureStorage;

/**
 * The managed profile's own password policy ({@code ProfilePasswordPolicy.Quality},
 * {@code ProfilePasswordPolicy.MinLength}).
 */
public class ProfilePasswordPolicyStorage extends PasswordPolicyStorage {
    static final String PROFILE_SECTION = "ProfilePasswordPolicy";

    @Inject
    public ProfilePasswordPolicyStorage(final SecureStorage storage) {
        super(storage, PROFILE_SECTION);
    }

    public boolean isProfilePolicyAvailable() {
        return isPolicyAvailable();
    }
}
