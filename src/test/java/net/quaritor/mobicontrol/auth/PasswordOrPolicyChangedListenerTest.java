/*
 * Checks how the agent reacts to password and policy events sent on the message bus: reset
 * results, applied or cleared device and work-profile policies, and the user-present event. It
 * borrows ADMIN, the policy shadows, the journal reader and the ServerOutput rule from
 * AuthCommandsTest. It observes the outcome through the journal file, the captured server text,
 * the compliance notification and started activities. Most checks follow a send directly, but the
 * keystore prompt test has to wait for a later activity start.
 */
package net.quaritor.mobicontrol.auth;

import static net.quaritor.mobicontrol.auth.AuthCommandsTest.ADMIN;
import static net.quaritor.mobicontrol.auth.AuthCommandsTest.device;
import static net.quaritor.mobicontrol.auth.AuthCommandsTest.journal;
import static net.quaritor.mobicontrol.auth.AuthCommandsTest.policyManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.messagebus.ContainerExtras;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class PasswordOrPolicyChangedListenerTest {
    /**
     * Bus target of the user-present event, which sets off the same compliance check as an applied
     * policy.
     */
    private static final String USER_PRESENT = "net.quaritor.mobicontrol.BroadcastReceiver.USER_PRESENT";
    @Rule
    public final AuthCommandsTest.ServerOutput server = new AuthCommandsTest.ServerOutput();

    @Test
    public void resetResultIsJournalledAndReportedWithEncryptionAsWarning() throws IOException {
        // A success is journalled at INFO and reported at severity 0.
        sendReset(true);
        assertTrue(journal().contains("INFO The device password was reset"));
        assertTrue(server.toString().contains("severity=0: The device password was reset"));

        // A failure without encryption is journalled as ERROR and reported at severity 2.
        sendReset(false);
        assertTrue(journal().contains("ERROR The device password could not be reset"));
        assertTrue(server.toString().contains("severity=2: The device password could not be reset"));

        device().setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        // The same failure with storage encrypted drops to WARN and severity 1, with its own
        // message.
        sendReset(false);
        assertTrue(journal().contains("WARN The device password could not be reset while the storage is encrypted"));
        assertTrue(server.toString().contains("severity=1: The device password could not be reset while the storage is encrypted"));
    }

    @Test
    public void appliedPolicyIsCheckedOnlyWithActiveAdmin() {
        // No admin is active yet, so the applied policy is not checked and no notification is
        // posted.
        send(PasswordPolicyProcessor.POLICY_APPLIED);
        assertNull(complianceNotification());

        device().setActiveAdmin(ADMIN);
        // With an admin active and a password the shadow does not yet call sufficient, the check
        // posts the compliance notification and reports severity 1.
        send(USER_PRESENT);
        assertNotNull(complianceNotification());
        assertTrue(server.toString().contains("severity=1: The device password does not meet the password policy"));

        device().setActivePasswordSufficient(true);
        // Once the password is sufficient, the next check removes the notification.
        send(PasswordPolicyProcessor.POLICY_APPLIED);
        assertNull(complianceNotification());
    }

    @Test
    public void clearedPolicyIsReported() {
        send(PasswordPolicyProcessor.POLICY_CLEARED);
        assertTrue(server.toString().contains("The device password policy was cleared"));
    }

    @Test
    public void userPresentAsksForKeystoreUnlockWhenPolicyNeedsLength() throws InterruptedException {
        device().setActiveAdmin(ADMIN);
        policyManager().setPasswordQuality(ADMIN, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        policyManager().setPasswordMinimumLength(ADMIN, 4);
        send(USER_PRESENT);
        final Application application = RuntimeEnvironment.getApplication();
        // Nothing is started synchronously; the prompt comes later from other work.
        assertNull(shadowOf(application).peekNextStartedActivity());

        Intent started = null;
        // Polls up to 50 times at 100 ms each, about five seconds; if nothing starts, started
        // stays null and the assertion below fails with a NullPointerException.
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(application).getNextStartedActivity();
        }
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, started.getAction());
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void profileListenerHandlesProfileAndDeviceActions() {
        shadowOf(Shadow.newInstanceOf(DevicePolicyManager.class)).setProfileOwner(ADMIN);
        // Forces the lazily loaded application to start now, after the profile owner is set.
        RuntimeEnvironment.getApplication();
        send(Afw70ManagedProfilePasswordPolicyProcessor.PROFILE_POLICY_APPLIED);
        // The profile policy is applied without a sufficient password, so the notification
        // appears.
        assertNotNull(complianceNotification());

        send(Afw70ManagedProfilePasswordPolicyProcessor.PROFILE_POLICY_CLEARED);
        assertNull(complianceNotification());
        assertTrue(server.toString().contains("The work profile password policy was cleared"));

        // The profile listener still handles the device-wide cleared action.
        send(PasswordPolicyProcessor.POLICY_CLEARED);
        assertTrue(server.toString().contains("The device password policy was cleared"));
    }

    private static void send(final String target) {
        BaseApplication.getInjector().getInstance(MessageBus.class).sendMessage(Message2.create(target));
    }

    private static void sendReset(final boolean success) {
        final Bundle extras = new Bundle();
        // The success flag the listener reads to choose the reset outcome.
        extras.putBoolean(ResetPassCodeService.EXTRA_SUCCESS, success);
        BaseApplication.getInjector().getInstance(MessageBus.class)
                .sendMessage(new Message2(ResetPassCodeService.RESET_PASSWORD, "", new ContainerExtras(extras)));
    }

    private static Object complianceNotification() {
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification has been posted under the policy notification id.
        return shadowOf(notifications).getNotification(PasswordPolicyNotificationManager.NOTIFICATION_ID);
    }
}
