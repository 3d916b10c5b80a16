/*
 * Drives the device password policy from the stored one: applyWithReporting reads
 * PasswordPolicyStorage and sets quality and length, while wipeWithReporting sets NONE and then
 * empties the passcode through ResetPassCodeService. Every DevicePolicyManager call uses the
 * agent's active admin component from DeviceAdministrationManager. Without one, setPolicy fails
 * with an AuthProcessorException and getActivePolicy with a PasswordPolicyException. Results go
 * out on the MessageBus as plain messages named by the two constants. Subclasses reach the storage
 * and the three-argument setPolicy to apply policies elsewhere, such as on a parent profile.
 */
package net.quaritor.mobicontrol.auth;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.cu.AuthPolicyProcessor;
import net.quaritor.mobicontrol.cu.AuthProcessorException;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Applies the stored device password policy through the agent's device administrator, or wipes
 * policy and passcode, and reports either with {@link #POLICY_APPLIED} / {@link #POLICY_CLEARED}.
 */
public class PasswordPolicyProcessor implements AuthPolicyProcessor {
    /**
     * Message names for the bus: POLICY_APPLIED follows a successful apply, POLICY_CLEARED a
     * successful wipe.
     */
    public static final String POLICY_APPLIED = "net.quaritor.mobicontrol.password-policy-applied";
    public static final String POLICY_CLEARED = "net.quaritor.mobicontrol.password-policy-cleared";

    private final DeviceAdministrationManager deviceAdministrationManager;
    private final DevicePolicyManager devicePolicyManager;
    private final PasswordPolicyStorage passwordPolicyStorage;
    private final ResetPassCodeService resetPassCodeService;
    private final MessageBus messageBus;
    private final Logger logger;

    @Inject
    public PasswordPolicyProcessor(final DeviceAdministrationManager deviceAdministrationManager,
                                   final DevicePolicyManager devicePolicyManager,
                                   final PasswordPolicyStorage passwordPolicyStorage,
                                   final ResetPassCodeService resetPassCodeService,
                                   final MessageBus messageBus,
                                   final Logger logger) {
        this.deviceAdministrationManager = deviceAdministrationManager;
        this.devicePolicyManager = devicePolicyManager;
        this.passwordPolicyStorage = passwordPolicyStorage;
        this.resetPassCodeService = resetPassCodeService;
        this.messageBus = messageBus;
        this.logger = logger;
    }

    @Override
    public void applyWithReporting() throws AuthProcessorException {
        final Optional<PasswordPolicy> policy = passwordPolicyStorage.getPolicy();
        // With no stored quality, nothing is set on the device and the caller gets an exception
        // with no cause.
        if (!policy.isPresent()) {
            throw new AuthProcessorException("No password policy is stored", null);
        }
        setPolicy(policy.get(), POLICY_APPLIED);
    }

    @Override
    public void wipeWithReporting() throws AuthProcessorException {
        // The report target is null, so a wipe never sends POLICY_APPLIED; the policy is lifted
        // before the passcode is emptied.
        setPolicy(PasswordPolicy.NONE, null);
        try {
            // ResetPassCodeService also posts its own RESET_PASSWORD message, whether or not the
            // reset succeeds.
            resetPassCodeService.resetPassCode("");
        } catch (PasswordPolicyException e) {
            throw new AuthProcessorException("The passcode could not be removed", e);
        }
        // Sent only after both steps succeed; if the reset fails, the policy stays lifted but
        // POLICY_CLEARED is not sent.
        messageBus.sendMessage(Message2.create(POLICY_CLEARED));
    }

    /**
     * The policy the device enforces now.
     */
    public PasswordPolicy getActivePolicy() throws PasswordPolicyException {
        final ComponentName admin = getAdmin();
        // Reads what the device enforces for this admin, not what is stored, so the result can
        // differ from PasswordPolicyStorage.
        return new PasswordPolicy(devicePolicyManager.getPasswordQuality(admin), devicePolicyManager.getPasswordMinimumLength(admin));
    }

    protected void setPolicy(final PasswordPolicy policy, final String reportTarget) throws AuthProcessorException {
        setPolicy(policy, reportTarget, false);
    }

    /**
     * Sets the policy on the agent's DevicePolicyManager, or, onParentProfile, on a managed profile's
     * parent instance (the device's own policy), then sends the report target, if any.
     */
    protected void setPolicy(final PasswordPolicy policy, final String reportTarget, final boolean onParentProfile)
            throws AuthProcessorException {
        try {
            final ComponentName admin = getAdmin();
            final DevicePolicyManager manager = onParentProfile ? devicePolicyManager.getParentProfileInstance(admin) : devicePolicyManager;
            // Quality is set first, so if the length call throws, the new quality stays in force
            // while the exception propagates.
            manager.setPasswordQuality(admin, policy.getPasswordQuality());
            manager.setPasswordMinimumLength(admin, policy.getPasswordMinimumLength());
        } catch (PasswordPolicyException | SecurityException e) {
            throw new AuthProcessorException("The device refused the password policy " + policy, e);
        }
        logger.info("[PasswordPolicyProcessor][setPolicy] %s on the %s", policy, onParentProfile ? "parent profile" : "agent's own user or profile");
        // A null target, as passed by wipeWithReporting, skips the report; the log line is written
        // either way.
        if (reportTarget != null) {
            messageBus.sendMessage(Message2.create(reportTarget));
        }
    }

    protected PasswordPolicyStorage getPasswordPolicyStorage() {
        return passwordPolicyStorage;
    }

    /**
     * Shared guard that turns an absent admin into a checked exception instead of passing null to
     * DevicePolicyManager.
     */
    private ComponentName getAdmin() throws PasswordPolicyException {
        final Optional<ComponentName> admin = deviceAdministrationManager.getActiveAdmin();
        if (!admin.isPresent()) {
            throw new PasswordPolicyException("The agent is not an active device administrator");
        }
        return admin.get();
    }
}
