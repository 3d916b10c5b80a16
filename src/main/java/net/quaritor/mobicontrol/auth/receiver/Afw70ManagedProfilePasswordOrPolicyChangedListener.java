/*
 * Extends the device password listener to managed-profile password-policy broadcasts. The parent's
 * handling runs first for every message. Then a profile policy-applied action triggers a
 * compliance check, and a profile policy-cleared action reports the cleared password with false.
 * Unlike the parent's device path, the profile compliance check here does not first test whether
 * the device admin is active.
 */
package net.quaritor.mobicontrol.auth.receiver;

import net.quaritor.mobicontrol.auth.PasswordPolicyException;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.Message2;

/**
 * These two profile action strings differ from the parent's non-profile actions.
 */
@IntentFilterSpec(
        value = {
                @IntentAction(value = "net.quaritor.mobicontrol.profile.password-policy-applied"),
                @IntentAction(value = "net.quaritor.mobicontrol.profile.password-policy-cleared")}
)
public class Afw70ManagedProfilePasswordOrPolicyChangedListener extends PasswordOrPolicyChangedListener {

    @Override
    protected void onReceive(final Message2 message) {
        // Runs first, so device-level handling for the same message comes before the profile
        // handling.
        super.onReceive(message);

        // A compliance failure is only logged, so later handling still runs.
        if (message.isAction("net.quaritor.mobicontrol.profile.password-policy-applied")) {
            try {
                getPolicyNotificationManager().checkPolicyCompliance();
            } catch (PasswordPolicyException e) {
                getLogger().error("Exception ", e);
            }
        } else if (message.isAction("net.quaritor.mobicontrol.profile.password-policy-cleared")) {
            // Passes false where the parent passes true for a device-level clear.
            getPolicyNotificationManager().passwordCleared(false);
        }
    }
}
