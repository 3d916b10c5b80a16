/*
 * Checks the active passcode against the policy the device enforces and keeps one notification in
 * step with the result. The notification is shown, with a warning to the server, while the
 * passcode falls short, and is cancelled once the passcode complies or a policy is cleared. Both
 * paths log and post a DsMessage on the bus, so the user and the server get the same localized
 * text.
 */
package net.quaritor.mobicontrol.auth;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Inject;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageSeverity;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Tells the user and the server when the passcode does not meet the password policy (a
 * notification that opens the set-password screen), and when a policy was cleared.
 */
public class PasswordPolicyNotificationManager {
    /**
     * This class posts only one notification, under this fixed id, so a later notify replaces it
     * and cancel removes it whichever path posted it.
     */
    static final int NOTIFICATION_ID = 0x5a17;

    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final NotificationManager notificationManager;
    private final MessageBus messageBus;
    private final Logger logger;

    @Inject
    public PasswordPolicyNotificationManager(final Context context, final DevicePolicyManager devicePolicyManager,
                                             final MessageBus messageBus, final Logger logger) {
        this.context = context;
        this.devicePolicyManager = devicePolicyManager;
        // The NotificationManager is fetched from the context once, at construction, rather than
        // injected.
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.messageBus = messageBus;
        this.logger = logger;
    }

    public void checkPolicyCompliance() throws PasswordPolicyException {
        final boolean sufficient;
        try {
            sufficient = devicePolicyManager.isActivePasswordSufficient();
        } catch (SecurityException e) {
            throw new PasswordPolicyException("Password compliance can't be read", e);
        }
        if (sufficient) {
            logger.info("[PasswordPolicyNotificationManager][checkPolicyCompliance] the passcode meets the policy");
            // Cancelling also clears a warning left from an earlier failed check.
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        final String text = context.getString(R.string.password_policy_not_met);
        logger.warn("[PasswordPolicyNotificationManager][checkPolicyCompliance] %s", text);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a notification
        // rather than from one of the agent's activities.
        final Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .build());
        // Each failed check sends the server the same warning again, so repeated checks send
        // repeated messages.
        messageBus.sendMessage(DsMessage.create(text, MessageType.CUSTOM_MESSAGE, MessageSeverity.WARN));
    }

    /**
     * @param device true for the device policy, false for the managed profile's
     */
    public void passwordCleared(final boolean device) {
        // Any pending non-compliance warning is removed before the cleared message is sent.
        notificationManager.cancel(NOTIFICATION_ID);
        final String text = context.getString(device ? R.string.password_policy_cleared : R.string.profile_password_policy_cleared);
        logger.info("[PasswordPolicyNotificationManager][passwordCleared] %s", text);
        messageBus.sendMessage(DsMessage.create(text, MessageType.CUSTOM_MESSAGE, MessageSeverity.INFO));
    }
}
