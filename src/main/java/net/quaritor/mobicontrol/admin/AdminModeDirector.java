/*
 * Switches the agent between user mode, where feature policies are applied, and admin mode, where
 * they are rolled back. The current mode is kept as a flag in SecureStorage. A correct password in
 * tryEnterAdminMode posts an ADMIN_MODE "start" message. receive routes that message to
 * switchToAdminMode, whose AsyncTask shows a progress dialog, sends a feature "rollback", then
 * closes the dialog and opens MainActivity. receive writes the stored flag whenever a message with
 * action rollback or apply arrives. Service startup forces user mode without UI, agent wipe erases
 * the stored password and flag, and a shutdown receiver clears the flag before power off.
 */
package net.quaritor.mobicontrol.admin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.annotation.Internal;
import net.quaritor.mobicontrol.broadcastreceiver.BroadcastReceiverWrapper;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageSeverity;
import net.quaritor.mobicontrol.lockdown.exceptions.LockdownException;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageFactory;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.pipeline.ExecutionPipeline;
import net.quaritor.mobicontrol.pipeline.PipelineTask;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.toast.ToastManager;
import net.quaritor.mobicontrol.ui.MainActivity;
import net.quaritor.mobicontrol.util.Base64Codec;
import net.quaritor.mobicontrol.util.DeviceProperties;
import net.quaritor.mobicontrol.util.Preconditions;

/**
 * This component is responsible for managing app mode. User mode will apply feature policies. User can switch to
 * admin mode by entering the admin password. In admin mode, the feature policies are rolled back.
 *
 */
@IntentFilterSpec({
        // These targets decide which messages reach receive. The feature target lets the rollback
        // and apply actions sent by the switch tasks update the stored mode flag.
        @IntentAction(value = "net.quaritor.mobicontrol.feature"),
        @IntentAction(value = "net.quaritor.mobicontrol.service.startup"),
        @IntentAction(value = "net.quaritor.mobicontrol.agentWipe"),
        @IntentAction(value = "net.quaritor.mobicontrol.ADMIN_MODE")
})
public class AdminModeDirector implements MessageListener {

    // Key of the stored mode flag. isAdminMode reads it with false as the default, so a missing
    // key means user mode.
    public static final String AUTH_ADMIN_MODE_FLAG = "Admin.adminMode";
    // Key of the stored password value. It is compared against Base64Codec.hash of the text the
    // user enters.
    public static final String AUTH_ADMIN_PASSWORD = "Auth.adminpassword";
    // Sent by both switch tasks as the last step of onPostExecute, with or without UI.
    public static final String MODE_SWITCH="net.quaritor.mobicontrol.admin.progress.MODE_SWITCH";
    /**
     * Quick boot power off broadcast, listened to on HTC devices only.
     */
    private static final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";
    // Sentinel used when no password string is stored. checkEnteredPassword and
    // isAdminModeConfigured compare against it to detect the unconfigured case.
    private static final String NO_ADMIN_PASSWORD_SET = "";
    private final Logger logger;
    private final MessageBus messageBus;
    private final SecureStorage settingsStorage;
    private final Context context;
    private final ExecutionPipeline executionPipeline;
    private final ToastManager toastManager;
    // String resource IDs for the progress dialog text shown by the two switch tasks.
    static int enteringUserMode = R.string.entering_user_mode;
    private static int enteringAdminMode = R.string.entering_admin_mode;

    @Inject
    public AdminModeDirector(
            final SecureStorage settingsStorage,
            final Context context,
            final ExecutionPipeline executionPipeline,
            final ToastManager toastManager,

            final MessageBus messageBus,
            final Logger logger) {

        Preconditions.checkNotNull(settingsStorage, "settingsStorage parameter can't be null.");
        Preconditions.checkNotNull(messageBus, "messageBus parameter can't be null.");
        Preconditions.checkNotNull(logger, "logger parameter can't be null.");

        this.settingsStorage = settingsStorage;
        this.context = context;
        this.executionPipeline = executionPipeline;
        this.toastManager = toastManager;
        this.messageBus = messageBus;
        this.logger = logger;
        // The shutdown receiver is registered during construction, so shutdown handling is active
        // as soon as the director exists.
        registerShutdownReceiver(logger, context);
        
    }

    private void registerShutdownReceiver(final Logger logger, final Context context) {
        final BroadcastReceiverWrapper broadcastReceiver = new BroadcastReceiverWrapper() {
            @Override
            public void onProcess(final Context ctx, final Intent intent) {
                // One receiver instance handles both actions. Either one clears the stored flag,
                // so isAdminMode reads false after restart, and then announces the shutdown on the
                // message bus.
                if (intent.getAction().equals(Intent.ACTION_SHUTDOWN) || intent.getAction().equals(ACTION_QUICKBOOT_POWEROFF)) {
                    logger.debug("**** Restoring admin mode to default at shutdown {intent=%s} ****", intent);
                    setAdminMode(false);
                    messageBus.sendMessage(Message2.create("net.quaritor.mobicontrol.service.shut_down"));
                }
            }
            
        };
        
        context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        
        // HTC devices also need the quick boot power off broadcast to restore admin mode at shutdown
        if ("htc".equalsIgnoreCase(DeviceProperties.manufacturer())) {
            context.registerReceiver(broadcastReceiver, new IntentFilter(ACTION_QUICKBOOT_POWEROFF));
        }
    }

    private String getAdminPasswordFromDb() {
        // Returns the sentinel when no string is stored, which checkEnteredPassword treats as "no
        // password configured".
        return settingsStorage.getValue(SettingKey.create(AUTH_ADMIN_PASSWORD)).getString().or(NO_ADMIN_PASSWORD_SET);
    }

    private synchronized void switchToAdminMode() {
        // Each call creates and starts a new AsyncTask, and synchronized covers only that. The
        // background work runs after the lock is released, so two quick calls start two separate
        // switches.
        new SwitchToAdminMode(context, messageBus, this, executionPipeline).execute((Object[]) null);
    }

    public void attemptAdminMode() {
        // Only opens the password prompt; the mode does not change here. It changes only after a
        // password passes tryEnterAdminMode.
        Intent i = new Intent("net.quaritor.mobicontrol.admin.PASSWORD_DIALOG");
        i.putExtra("dialog_type", AdminModeDialogActivity.ASK_PASSWORD);
        // NEW_TASK lets the activity start from a context that is not an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
    
    public void enterUserMode() {
        // No progress dialog, which is how receive uses it at service startup.
        enterUserMode(false);
    }

    public synchronized void enterUserMode(boolean showUi) {
        new SwitchToUserMode(context, messageBus, this, executionPipeline, showUi).execute((Object[]) null);
    }
    @Internal
    void startProgressDialog (final int message) {
        Intent intent = new Intent("net.quaritor.mobicontrol.admin.PASSWORD_DIALOG");
        intent.putExtra("dialog_type", AdminModeDialogActivity.SHOW_PROGRESS);
        intent.putExtra("progress_message", message);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    public boolean tryEnterAdminMode(final String password) {
        final String adminPassword = getAdminPasswordFromDb();
        // On success this only posts a start request; receive performs the switch later, on
        // another path. A true result therefore means "password accepted", not "admin mode
        // entered".
        final boolean result = checkEnteredPassword(adminPassword, password);

        if (result) {
            logger.info("[AdminModeDialogActivity][onClick] Requesting policy rollback");
            messageBus.sendMessage(Message2.create("net.quaritor.mobicontrol.ADMIN_MODE", "start"));
        } else {
            logger.info("[AdminModeDialogActivity][onClick] Invalid admin password");
            // A failure is reported twice: as a warning DsMessage and as a toast.
            messageBus.sendMessage(DsMessage.create(
                    context.getString(R.string.msg_device_admin_password_failure),
                    MessageType.CUSTOM_MESSAGE, MessageSeverity.WARN));
            toastManager.show(R.string.lockdown_invalid_password);
        }
        return result;
    }

    private boolean checkEnteredPassword(
            final String storedPassword, final String enteredPassword) {

        boolean result = false;

        // With no stored password, any entered value passes. An informational message is sent
        // instead of comparing anything.
        if (NO_ADMIN_PASSWORD_SET.equals(storedPassword)) {
            messageBus.sendMessage(DsMessage.create(context.getString(R.string.msg_device_admin_password_not_found),
                    MessageType.CUSTOM_MESSAGE
                    ));
            result = true;
        } else {
            // The entered text is hashed and compared with the stored value ignoring case, so a
            // stored hash in either letter case matches. encodePassword throws
            // IllegalStateException if hashing cannot run.
            result = (storedPassword.equalsIgnoreCase(encodePassword(enteredPassword)));
        }
        return result;
    }

    public void setAdminMode(final boolean isAdminMode) {
        settingsStorage.setValue(SettingKey.create(AUTH_ADMIN_MODE_FLAG), SettingValue.of(isAdminMode));
        // The log reads the flag back from storage after the write, so it shows the value that was
        // actually stored.
        logger.debug("[%s][setAdminMode] Admin mode flag = %s", this.getClass().getSimpleName(), isAdminMode());
    }

	public boolean isAdminMode() {
		return settingsStorage.getValue(SettingKey.create(AUTH_ADMIN_MODE_FLAG))
						      .getBoolean().or(false);
	}

    public boolean isAdminModeConfigured() {
        final String storedPassword = settingsStorage.getValue(SettingKey.create(AUTH_ADMIN_PASSWORD)).getString().or(NO_ADMIN_PASSWORD_SET);
        // "Configured" means a stored password other than the sentinel. Unlike
        // checkEnteredPassword, this check sends no message.
        return !NO_ADMIN_PASSWORD_SET.equals(storedPassword);
    }

    @Override
    public void receive(Message2 msg) {
        // Action checks come before target checks, so any message whose action is rollback or
        // apply sets the flag, whatever its target. For example, the feature "rollback" sent by
        // SwitchToAdminMode makes this branch call setAdminMode(true).
        if ("rollback".equals(msg.getAction())) {
            setAdminMode(true);
        } else if ("apply".equals(msg.getAction())) {
            setAdminMode(false);
        } else if ("net.quaritor.mobicontrol.service.startup".equals(msg.getTarget())) {
            // Startup always re-applies policies without UI, whatever flag was stored before.
            enterUserMode();
        } else if ("net.quaritor.mobicontrol.agentWipe".equals(msg.getTarget())) {
            // Removing both keys makes isAdminModeConfigured return false and isAdminMode fall
            // back to false.
            settingsStorage.removeValue(SettingKey.create(AUTH_ADMIN_PASSWORD));
            settingsStorage.removeValue(SettingKey.create(AUTH_ADMIN_MODE_FLAG));
        } else if (msg.matches("net.quaritor.mobicontrol.ADMIN_MODE", "start")) {
            switchToAdminMode();
        }
    }
    
    // Both checked exceptions are wrapped in IllegalStateException, so a hashing failure reaches
    // the caller of tryEnterAdminMode as an unchecked exception.
    private String encodePassword(String password) {
        try {
            return Base64Codec.hash(password);
        } catch (NoSuchAlgorithmException e) {
            logger.error("SHA1 not supported on this device");
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            logger.error("SHA1 not supported due to Encoding Error.");
            throw new IllegalStateException(e);
        }
    }

    // Shared base for the two mode-switch AsyncTasks. It is static, so it reaches the director
    // only through its explicit field, which it uses to open the progress dialog. The dialog is
    // closed by an intent whose start is handed to the execution pipeline.
    private static abstract class BaseModeSwitch extends AsyncTask<Object, Object, Object> {
        protected final MessageBus messageBus;
        protected final Context context;
        private final AdminModeDirector adminModeDirector;
        private final ExecutionPipeline executionPipeline;

        protected BaseModeSwitch(Context context, MessageBus messageBus, AdminModeDirector adminModeDirector, ExecutionPipeline executionPipeline) {
            this.context = context;
            this.messageBus = messageBus;
            this.adminModeDirector = adminModeDirector;
            this.executionPipeline = executionPipeline;
        }

        protected void startProgressDialog(final int message) {
            adminModeDirector.startProgressDialog(message);
        }

        protected void closeProgressDialog() {
            final Intent intent = new Intent("net.quaritor.mobicontrol.admin.PASSWORD_DIALOG");
            intent.putExtra("dialog_type", AdminModeDialogActivity.CLOSE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The close intent is started inside a PipelineTask given to the execution pipeline,
            // not directly from the caller's thread.
            executionPipeline.execute(new PipelineTask<Object, LockdownException>() {
                @Override
                protected void executeInternal() throws LockdownException {
                    context.startActivity(intent);
                }
            });
        }
    }

    private static final class SwitchToAdminMode extends BaseModeSwitch {

        private SwitchToAdminMode(Context context, MessageBus messageBus, AdminModeDirector adminModeDirector, ExecutionPipeline executionPipeline) {
            super(context, messageBus, adminModeDirector, executionPipeline);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs before doInBackground, so the dialog is requested before the
            // rollback message is sent.
            super.startProgressDialog(enteringAdminMode);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Runs on the background thread. It sends the rollback request to the feature target
            // first, then an info DsMessage. The director listens on the feature target, and
            // receive turns action rollback into setAdminMode(true).
            messageBus.sendMessage(Message2.create("net.quaritor.mobicontrol.feature", "rollback"), MessageFactory.create());
            messageBus.sendMessage(DsMessage.create(context.getString(R.string.msg_device_in_admin_mode), MessageType.CUSTOM_MESSAGE, MessageSeverity.INFO));
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The order is fixed: close the dialog, open MainActivity, then announce MODE_SWITCH.
            super.closeProgressDialog();
            launchMainActivity();
            messageBus.sendMessage(Message2.create(AdminModeDirector.MODE_SWITCH));
        }

        private void launchMainActivity() {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static final class SwitchToUserMode extends BaseModeSwitch {

        /**
         * When false, as on the startup path, the task never opens or closes the progress dialog.
         */
        private final boolean showUi;
        private SwitchToUserMode(Context context, MessageBus messageBus, AdminModeDirector adminModeDirector, ExecutionPipeline executionPipeline,
                boolean showUi) {
            super(context, messageBus, adminModeDirector, executionPipeline);
            this.showUi = showUi;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        	if(showUi)
                super.startProgressDialog(enteringUserMode);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The user-mode notice is sent before the apply request, the reverse of the order used
            // when switching to admin mode.
            messageBus.sendMessage(DsMessage.create(context.getString(R.string.msg_device_in_user_mode), MessageType.CUSTOM_MESSAGE));
            messageBus.sendMessage(Message2.create("net.quaritor.mobicontrol.feature", "apply"), MessageFactory.create());
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if(showUi)
                super.closeProgressDialog();
            // MODE_SWITCH is sent even when showUi is false, so listeners see every switch to user
            // mode.
            messageBus.sendMessage(Message2.create(AdminModeDirector.MODE_SWITCH));
        }
    }
    
}
