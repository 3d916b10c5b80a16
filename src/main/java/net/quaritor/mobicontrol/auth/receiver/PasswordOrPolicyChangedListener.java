/*
 * Listens on the message bus for password-policy applied and cleared, user-present and
 * reset-password messages. Receive first routes the message through onReceive. Policy-applied or
 * user-present runs a compliance check, but only while device admin is active. A clear notifies
 * the notification manager, and a reset reports success or failure to the logger, the event
 * journal and the bus. After routing, ensureKeyguardQuality may schedule a delayed
 * credential-storage unlock on user-present.
 */
package net.quaritor.mobicontrol.auth.receiver;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.am.StorageEncryptionProcessor;
import net.quaritor.mobicontrol.ap.EventJournal;
import net.quaritor.mobicontrol.auth.PasswordPolicyException;
import net.quaritor.mobicontrol.auth.PasswordPolicyNotificationManager;
import net.quaritor.mobicontrol.auth.PasswordPolicyProcessor;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.device.security.DeviceSecurityManager;
import net.quaritor.mobicontrol.device.security.PasswordRequirement;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageSeverity;
import net.quaritor.mobicontrol.annotation.Internal;

/**
 * A subclass may add actions; the handlers below match actions by exact string.
 */
@IntentFilterSpec(
        value={
                @IntentAction("net.quaritor.mobicontrol.password-policy-applied"),
                @IntentAction("net.quaritor.mobicontrol.password-policy-cleared"),
                @IntentAction("net.quaritor.mobicontrol.BroadcastReceiver.USER_PRESENT"),
                @IntentAction("net.quaritor.mobicontrol.auth.RESET_PASSWORD")}
)
public class PasswordOrPolicyChangedListener implements MessageListener {

    // Delay in milliseconds, 3000 meaning three seconds, before the keystore check runs after
    // user-present.
    private static final int KEYGUARD_CHECK_DELAY = 3000;
    // Minimum API level for the keystore-unlock path; on older versions user-present triggers no
    // keystore check.
    private static final int ICS = Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    // Fields are filled by field injection after construction, so they are unset while the
    // constructor runs.
    @Inject
    private Context context;
    @Inject
    private Logger logger;
    @Inject
    private EventJournal eventJournal;
    @Inject
    private MessageBus messageBus;
    @Inject
    private StorageEncryptionProcessor storageEncryptionProcessor;
    @Inject
    private DeviceAdministrationManager deviceAdministrationManager;
    @Inject
    private PasswordPolicyProcessor passwordPolicyProcessor;

    // Used both for the immediate credential-storage check and again inside the timer task.
    @Inject
    private DeviceSecurityManager keyStoreLockManager;
    
    @Inject
    private PasswordPolicyNotificationManager passwordPolicyNotificationManager;

    @Override
    public void receive(Message2 message) {
        Log.i("soti", "[PasswordOrPolicyChangedListener][receive] Message=" + message);
        onReceive(message);
        ensureKeyguardQuality(message);
    }

    protected void onReceive(Message2 message) {
        // The admin check applies only to this branch, so clear and reset messages are handled
        // even when admin is inactive.
        if (deviceAdministrationManager.isAdminActive() && (message.isAction("net.quaritor.mobicontrol.password-policy-applied") || message.isAction("net.quaritor.mobicontrol.BroadcastReceiver.USER_PRESENT"))) {
            try {

               getPolicyNotificationManager().checkPolicyCompliance();

            } catch (PasswordPolicyException e) {
                getLogger().error("Exception ", e);
            }
        } else if (message.isAction("net.quaritor.mobicontrol.password-policy-cleared")) {

            getPolicyNotificationManager().passwordCleared(true);

        } else if (message.isAction("net.quaritor.mobicontrol.auth.RESET_PASSWORD")) {

            // Only reached when the earlier branches did not match, for example policy-applied
            // while admin is inactive falls through to nothing.
            handlePasswordReset(message);
        }
    }

    // Assigns only six fields; the policy processor, security manager and notification manager are
    // not set here.
    @Internal
    static PasswordOrPolicyChangedListener newInstance(final DeviceAdministrationManager deviceAdministrationManager, final Context context, final Logger logger, final EventJournal eventJournal,
                                                       final MessageBus messageBus, final StorageEncryptionProcessor storageEncryptionProcessor) {
        final PasswordOrPolicyChangedListener listener = new PasswordOrPolicyChangedListener();
        listener.context = context;
        listener.logger = logger;
        listener.eventJournal = eventJournal;
        listener.messageBus = messageBus;
        listener.storageEncryptionProcessor = storageEncryptionProcessor;
        listener.deviceAdministrationManager = deviceAdministrationManager;
        return listener;
    }

     // Exposed so subclasses can log without direct field access.
     protected Logger getLogger(){
       return logger;
    }

    // Subclasses reach the shared notification manager through this getter.
    protected PasswordPolicyNotificationManager getPolicyNotificationManager(){
        return passwordPolicyNotificationManager;
    }

    // Checks the credential-storage state twice: once on the calling thread, and again after the
    // delay, because it may change in between.
    protected void ensureKeyguardQuality(Message2 message) {
        // When a storage password is required, request a keystore unlock shortly after the user is present.
        if (message.isAction("net.quaritor.mobicontrol.BroadcastReceiver.USER_PRESENT") && Build.VERSION.SDK_INT >= ICS) {
            if (keyStoreLockManager.getCredentialStorageState() == PasswordRequirement.REQUIRE_STORAGE_PASSWORD) {
                // A new Timer, and so a new background thread, is created per qualifying
                // user-present message.
                final Timer t = new Timer();
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {

                        try {
                            // All three conditions are re-read at run time: storage still needs a
                            // password, admin is active, and the active policy has a minimum
                            // length above zero.
                            if (keyStoreLockManager.getCredentialStorageState() == PasswordRequirement.REQUIRE_STORAGE_PASSWORD
                                    && deviceAdministrationManager.isAdminActive() && passwordPolicyProcessor.getActivePolicy().getPasswordMinimumLength() > 0) {
                                getLogger().info("[PasswordOrPolicyChangedListener.ensureKeyguardQuality][run] Requesting keystore unlock ..");
                                keyStoreLockManager.unlockCredentialStorage(true);
                            }
                        } catch (PasswordPolicyException e) {
                            getLogger().error("[PasswordOrPolicyChangedListener.ensureKeyguardQuality][run] Failed to get password policy", e);
                        }
                        // One check per timer: its thread ends with it.
                        t.cancel();
                    }
                };
                // Runs once after KEYGUARD_CHECK_DELAY; the task cancels its own timer when done.
                t.schedule(tt, KEYGUARD_CHECK_DELAY);
            }
        }
    }

    protected void handlePasswordReset(Message2 message) {
        // The success flag is read from the message; its value alone picks the success or the
        // failure report.
        if (message.getBoolean("success")) {
            String successMessage = context.getResources().getString(R.string.str_eventlog_action_reset_password);
            getLogger().info(successMessage);
            eventJournal.log(successMessage);
            messageBus.sendMessage(DsMessage.create(successMessage, MessageType.CUSTOM_MESSAGE, MessageSeverity.INFO));
        } else {
            // Encryption state is read when the reset result arrives, and it picks both the
            // message text and the severity.
            boolean isEncrypted = storageEncryptionProcessor.isEncrypted();
            String errorMessage = context.getString(isEncrypted ? R.string.str_eventlog_action_reset_failed_by_encryption : R.string.str_eventlog_action_reset_fail);
            
            if(isEncrypted){ // a failure caused by encryption is reported as a warning, not an error
                getLogger().debug(errorMessage);
                eventJournal.logWarning(errorMessage);
            } else {
                getLogger().error(errorMessage);
                eventJournal.logError(errorMessage);
            }
            // Severity follows the same encryption test: WARN when encrypted, otherwise ERROR.
            messageBus.sendMessage(DsMessage.create(errorMessage, MessageType.CUSTOM_MESSAGE, isEncrypted ? MessageSeverity.WARN : MessageSeverity.ERROR));
        }
    }

}
