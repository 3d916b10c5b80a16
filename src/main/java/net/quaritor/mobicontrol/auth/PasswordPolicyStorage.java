/*
 * Reads a password policy back from SecureStorage as two integer settings in one section, and
 * returns absent when no quality is stored. Injection always uses the PasswordPolicy section; the
 * protected constructor lets a subclass read the same two keys from another section.
 */
package net.quaritor.mobicontrol.auth;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;

/**
 * The device password policy the server set, kept in the secure storage under
 * {@code PasswordPolicy.Quality} and {@code PasswordPolicy.MinLength}: a policy is stored when its
 * quality is.
 */
public class PasswordPolicyStorage {
    static final String SECTION = "PasswordPolicy";
    private static final String QUALITY = "Quality";
    private static final String MIN_LENGTH = "MinLength";

    private final SecureStorage storage;
    private final String section;

    @Inject
    public PasswordPolicyStorage(final SecureStorage storage) {
        this(storage, SECTION);
    }

    protected PasswordPolicyStorage(final SecureStorage storage, final String section) {
        this.storage = storage;
        this.section = section;
    }

    public boolean isPolicyAvailable() {
        return getPolicy().isPresent();
    }

    public Optional<PasswordPolicy> getPolicy() {
        final Optional<Integer> quality = storage.getValue(SettingKey.create(section, QUALITY)).getInteger();
        if (!quality.isPresent()) {
            return Optional.absent();
        }
        // A missing MinLength defaults to 0, so a stored quality with no length gives a policy
        // with minLength 0.
        return Optional.of(new PasswordPolicy(quality.get(),
                storage.getValue(SettingKey.create(section, MIN_LENGTH)).getInteger().or(0)));
    }
}
