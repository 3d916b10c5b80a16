/*
 * Extends PasswordPolicyProcessor for a managed profile. It reuses the parent's setPolicy and the
 * device policy storage the parent exposes, and adds a second storage for the profile's own
 * policy. applyWithReporting applies up to two stored policies in a fixed order. wipeWithReporting
 * reads no storage at all.
 */
package net.quaritor.mobicontrol.auth;

import android.app.admin.DevicePolicyManager;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.cu.AuthProcessorException;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Policy processor of a managed profile: applies the device policy when one is stored (on the
 * profile's parent instance), then the profile's own policy, reporting it with
 * {@link #PROFILE_POLICY_APPLIED}. A wipe clears the profile policy only
 * ({@link #PROFILE_POLICY_CLEARED}): a profile may not reset the passcode.
 */
public class Afw70ManagedProfilePasswordPolicyProcessor extends PasswordPolicyProcessor {
    public static final String PROFILE_POLICY_APPLIED = "net.quaritor.mobicontrol.profile.password-policy-applied";
    public static final String PROFILE_POLICY_CLEARED = "net.quaritor.mobicontrol.profile.password-policy-cleared";

    /**
     * Source of the profile policy; the device policy comes from the parent's
     * PasswordPolicyStorage.
     */
    private final ProfilePasswordPolicyStorage profilePasswordPolicyStorage;

    @Inject
    public Afw70ManagedProfilePasswordPolicyProcessor(final DeviceAdministrationManager deviceAdministrationManager,
                                                      final DevicePolicyManager devicePolicyManager,
                                                      final PasswordPolicyStorage passwordPolicyStorage,
                                                      final ProfilePasswordPolicyStorage profilePasswordPolicyStorage,
                                                      final ResetPassCodeService resetPassCodeService,
                                                      final MessageBus messageBus,
                                                      final Logger logger) {
        // Every shared collaborator goes to the parent; only the profile storage is kept here.
        super(deviceAdministrationManager, devicePolicyManager, passwordPolicyStorage, resetPassCodeService, messageBus, logger);
        this.profilePasswordPolicyStorage = profilePasswordPolicyStorage;
    }

    @Override
    public void applyWithReporting() throws AuthProcessorException {
        // The device policy's get() below is reached only after this availability check.
        if (getPasswordPolicyStorage().isPolicyAvailable()) {
            setPolicy(getPasswordPolicyStorage().getPolicy().get(), POLICY_APPLIED, true);
        }
        // Example: with both policies stored, POLICY_APPLIED is reported first, then
        // PROFILE_POLICY_APPLIED; with neither, nothing is applied or reported.
        final Optional<PasswordPolicy> profilePolicy = profilePasswordPolicyStorage.getPolicy();
        if (profilePolicy.isPresent()) {
            setPolicy(profilePolicy.get(), PROFILE_POLICY_APPLIED);
        }
    }

    @Override
    public void wipeWithReporting() throws AuthProcessorException {
        // PasswordPolicy.NONE is applied to the profile only, and neither stored policy is changed
        // here.
        setPolicy(PasswordPolicy.NONE, PROFILE_POLICY_CLEARED);
    }
}
