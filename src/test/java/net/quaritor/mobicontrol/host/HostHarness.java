/*
 * Runs as one JUnit test that plays the device and the server around the app: it sets Robolectric
 * shadows from system properties before the lazily loaded app is created, opens MainActivity, then
 * hands each line of the script file to play(). After every line it settles the main looper and
 * the paused AsyncTask executor, waits for the agent's ExecutorService, feeds started activities
 * and services to their components, and prints new log lines and toasts. All output goes through
 * say(). Across lines it keeps the service controllers with their last printed states, the printed
 * log count, the start id, and the screen and dialog controllers.
 */
package net.quaritor.mobicontrol.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.ApplicationPackageManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.os.storage.IMountService;
import android.os.storage.IMountServiceListener;
import android.os.storage.StandInMountService;
import android.os.storage.StorageVolume;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import com.google.inject.Injector;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sonymobile.enterprise.Configuration;
import com.symbol.proxyapi.bridge.CertInstaller;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.admin.AdminModeDialogActivity;
import net.quaritor.mobicontrol.admin.AdminRunnableWithResult;
import net.quaritor.mobicontrol.admin.AdminTask;
import net.quaritor.mobicontrol.afw.certified.Afw60CertifiedDeviceAdminReceiver;
import net.quaritor.mobicontrol.agent.AgentBackupManager;
import net.quaritor.mobicontrol.agent.AppExitHandler;
import net.quaritor.mobicontrol.agent.backup.BackupStorage;
import net.quaritor.mobicontrol.pipeline.Task;
import net.quaritor.mobicontrol.pipeline.TaskCallback;
import net.quaritor.mobicontrol.certificate.CertificateMetadata;
import net.quaritor.mobicontrol.certificate.CertificateRepository;
import net.quaritor.mobicontrol.foregroundservice.ForegroundController;
import net.quaritor.mobicontrol.knox.container.KnoxContainer;
import net.quaritor.mobicontrol.knox.container.KnoxContainerManager;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.macro.MacroAndroidEnvironment;
import net.quaritor.mobicontrol.platform.DeviceOwnership;
import net.quaritor.mobicontrol.schedule.EmptySchedule;
import net.quaritor.mobicontrol.sdcard.SdCardException;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.schedule.IntervalSchedule;
import net.quaritor.mobicontrol.schedule.Schedule;
import net.quaritor.mobicontrol.schedule.ScheduleListener;
import net.quaritor.mobicontrol.schedule.ScheduleManager;
import net.quaritor.mobicontrol.script.ScriptExecutor;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.snapshot.SnapshotProcessor;
import net.quaritor.mobicontrol.ui.MainActivity;
import net.quaritor.mobicontrol.util.KeyValueList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * The host: plays the device and the deployment server around the agent. It sets up the simulated
 * device (-Dhost.vendor: the Build.MANUFACTURER; -Dhost.ownership: comma-separated ownerships),
 * starts the app from its manifest, opens MainActivity, then plays the host script
 * (-Dhost.script), one event a line, printing what the app logs, shows and sends back.
 * -Dhost.imei and -Dhost.imsi: the telephony identities; -Dhost.mountservice=true registers the
 * stand-in mount service before the app starts; -Dhost.packages: apps installed before the start;
 * -Dhost.permissions: permissions the app holds before the start.
 * The README lists the events.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowCertificatePolicyManager.class)
public class HostHarness {
    /**
     * The app's package name, used for the admin component and the owner checks.
     */
    private static final String PACKAGE = "net.quaritor.mobicontrol";
    /**
     * Static, so the settings saved by 'call backup save' are the ones 'call backup restore' reads
     * back later in the same run.
     */
    private static final BackupStorage BACKUP = new BackupStorage();
    /**
     * One controller per service class name, created on the first intent for that class and then
     * reused, so a service keeps its state across commands.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last printed state line per service's simple class name; only changes are printed again.
     */
    private final Map<String, String> serviceStates = new HashMap<>();
    /**
     * How many mdmagent log items have been printed so far; printAppOutput() continues from here,
     * so each item appears once.
     */
    private int printedLogs;
    /**
     * Raised before each delivered command, so start ids run 1, 2, 3 over the whole run and across
     * all services.
     */
    private int startId;
    /**
     * Set once in run(); the touch, pending and tap events act on this activity.
     */
    private ActivityController<MainActivity> screen;
    /** AsyncTask's background work, run by {@link #settle()} (Robolectric's PAUSED looper mode runs it on real threads otherwise). */
    private final PausedExecutorService backgroundWork = new PausedExecutorService();
    /**
     * Null until the first password-dialog intent arrives; replaced by a new activity whenever the
     * current one is finishing.
     */
    private ActivityController<AdminModeDialogActivity> dialog;

    /**
     * The order matters: the device, the mount service, the permissions and the AsyncTask executor
     * must be in place before RuntimeEnvironment.getApplication() creates the lazily loaded app,
     * so that the app sees them from its start.
     */
    @Test
    public void run() throws IOException, ReflectiveOperationException {
        setUpDevice(System.getProperty("host.vendor", ""), System.getProperty("host.ownership", ""));
        // Boolean.getBoolean is true only when the property is set to true, ignoring case.
        if (Boolean.getBoolean("host.mountservice")) {
            registerMountService();
        }
        if (!System.getProperty("host.permissions", "").isEmpty()) {
            grantPermissions(System.getProperty("host.permissions").split(","));
        }
        // From here on, every AsyncTask's background part queues on backgroundWork and runs only
        // when settle() calls runAll().
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork);
        final Application application = RuntimeEnvironment.getApplication();
        // An owner is an active admin of the app, as on a device.
        final DevicePolicyManager policyManager = application.getSystemService(DevicePolicyManager.class);
        // The owner state that setUpDevice() set is read back here through the app's own policy
        // manager.
        if (policyManager.isProfileOwnerApp(PACKAGE) || policyManager.isDeviceOwnerApp(PACKAGE)) {
            shadowOf(policyManager).setActiveAdmin(new ComponentName(PACKAGE, Afw60CertifiedDeviceAdminReceiver.class.getName()));
        }
        // The app's primary storage, emulated and mounted, and the modem's identities.
        ShadowEnvironment.setExternalStorageEmulated(application.getExternalFilesDir(null), true);
        // Both calls key the state by the app's external files directory, so the app finds its
        // primary storage emulated and mounted.
        ShadowEnvironment.setExternalStorageState(application.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        final TelephonyManager telephony = application.getSystemService(TelephonyManager.class);
        // An unset property passes null to the shadow.
        shadowOf(telephony).setImei(System.getProperty("host.imei"));
        shadowOf(telephony).setSubscriberId(System.getProperty("host.imsi"));
        // setup() takes the activity through create, start and resume and makes it visible.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        final Activity activity = screen.get();
        say("screen", activity.getClass().getSimpleName());
        // Settling and printing before the script starts shows what the app did at start-up under
        // its own lines.
        settle();
        printAppOutput();
        final String script = System.getProperty("host.script");
        // Without a script, only the start-up output is printed.
        if (script == null) {
            return;
        }
        for (final String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with '#' are skipped; the '#' test looks at the
            // untrimmed line, so an indented '#' line is played and reported as an unknown event.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                // The first word selects the event and the rest, inner whitespace kept, is its
                // argument: 'setting a.b some value' gives [setting, 'a.b some value'].
                play(application, line.trim().split("\\s+", 2));
            } catch (RuntimeException e) {
                // A failing event is printed and the run goes on with the next line; play()
                // handles its checked exceptions itself.
                say("error", e);
            }
            // After each event, UI and AsyncTask work runs first, then the agent's executor, then
            // started services, and the output is printed last, so everything the event caused
            // appears under its line.
            settle();
            finishBackgroundWork();
            runStartedServices(application);
            printAppOutput();
        }
    }

    private static void setUpDevice(final String vendor, final String ownerships) {
        // An empty vendor leaves Robolectric's default manufacturer in place.
        if (!vendor.isEmpty()) {
            ShadowBuild.setManufacturer(vendor);
        }
        ShadowBuild.setSerial("HOST0000001");
        // Apps the device has before the agent starts (-Dhost.packages, comma-separated).
        for (final String app : System.getProperty("host.packages", "").split(",")) {
            if (!app.isEmpty()) {
                final PackageInfo info = new PackageInfo();
                info.packageName = app;
                // Only packageName is filled in on the PackageInfo.
                shadowOf(Shadow.newInstanceOf(ApplicationPackageManager.class)).installPackage(info);
            }
        }
        // The owner state is the device's, shared by every DevicePolicyManager of the app.
        final DevicePolicyManager policyManager = Shadow.newInstanceOf(DevicePolicyManager.class);
        final ComponentName admin = new ComponentName(PACKAGE, Afw60CertifiedDeviceAdminReceiver.class.getName());
        // Names that match no branch are ignored, so an empty ownership list changes nothing.
        for (final String ownership : ownerships.split(",")) {
            if (ownership.equals(DeviceOwnership.AFW_MANAGED_PROFILE.name())) {
                shadowOf(policyManager).setProfileOwner(admin);
            } else if (ownership.equals(DeviceOwnership.AFW_MANAGED_DEVICE.name())) {
                shadowOf(policyManager).setDeviceOwner(admin);
            } else if (ownership.startsWith("SAMSUNG_KNOX")) {
                // The characters after the prefix give major.minor, with a 0 appended for a single
                // digit: SAMSUNG_KNOX3 gives 3.0, SAMSUNG_KNOX35 gives 3.5, and any third digit is
                // dropped; at least one character must follow the prefix.
                final String level = ownership.substring("SAMSUNG_KNOX".length()) + "0";
                EnterpriseKnoxManager.setDeviceVersion(level.charAt(0) + "." + level.charAt(1));
            } else if (ownership.startsWith("SONY_MDM")) {
                final String level = ownership.substring("SONY_MDM".length()) + "0";
                Configuration.setDeviceVersion(level.charAt(0) + "." + level.charAt(1));
            } else if (ownership.startsWith("SAMSUNG_MDM")) {
                // Unlike the two branches above, no 0 is appended: one digit gets .0 (SAMSUNG_MDM5
                // gives 5.0), while longer suffixes get a dot between every character
                // (SAMSUNG_MDM55 gives 5.5, SAMSUNG_MDM123 gives 1.2.3).
                final String level = ownership.substring("SAMSUNG_MDM".length());
                EnterpriseDeviceManager.setDeviceVersion(level.length() == 1 ? level + ".0" : String.join(".", level.split("")));
            }
        }
    }

    /**
     * Permissions the app holds from its install on, before it starts (a platform build's signature
     * permissions): they live in the process, so the system context grants them for the app too.
     */
    public static void grantPermissions(final String... permissions) {
        // Wrapping the system context is what lets shadowOf reach ShadowContextWrapper's
        // grantPermissions.
        shadowOf(new ContextWrapper(((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext()))
                .grantPermissions(permissions);
    }

    /**
     * The device's "mount" service: its emulated primary storage and a removable card, both mounted.
     * The platform's Environment.getExternalStorageState(File) gives its volumes' states: here
     * Robolectric's ShadowEnvironment holds them, following each change of the service. The service
     * runs in the system's context (the app has not started yet).
     */
    public static void registerMountService() {
        final StandInMountService mountService = new StandInMountService(
                ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext());
        // The primary volume uses Environment's external storage directory, and the card uses a
        // fixed path.
        mountService.addVolume(Environment.getExternalStorageDirectory(), true, false, Environment.MEDIA_MOUNTED);
        mountService.addVolume(new File("/storage/sdcard1"), false, true, Environment.MEDIA_MOUNTED);
        // Copies each volume's initial state into ShadowEnvironment, so
        // Environment.getExternalStorageState(File) answers before any change arrives.
        for (final StorageVolume volume : mountService.getVolumeList()) {
            ShadowEnvironment.setExternalStorageState(volume.getPathFile(), volume.getState());
        }
        // The listener mirrors every later state change into ShadowEnvironment; USB mass storage
        // changes are ignored.
        mountService.registerListener(new IMountServiceListener.Stub() {
            @Override
            public void onUsbMassStorageConnectionChanged(final boolean connected) {
            }

            @Override
            public void onStorageStateChanged(final String path, final String oldState, final String newState) {
                ShadowEnvironment.setExternalStorageState(new File(path), newState);
            }
        });
        // Registered under the name mount, so a platform lookup of that service returns this
        // instance; this must happen before the app starts.
        ShadowServiceManager.addBinderService("mount", IMountService.class, mountService);
    }

    private void play(final Application application, final String[] event) {
        // A one-word event gets an empty argument.
        final String argument = event.length > 1 ? event[1] : "";
        switch (event[0]) {
            case "script":
                // Prints the CommandResult of the script command.
                say("script result", BaseApplication.getInjector().getInstance(ScriptExecutor.class).execute(argument));
                break;
            case "broadcast":
                // broadcast ACTION key=value...: 'broadcast A level=3 name=x' puts the int extra
                // level=3 and the String extra name=x.
                final String[] words = argument.split("\\s+");
                final Intent intent = new Intent(words[0]);
                for (int i = 1; i < words.length; i++) {
                    final String[] extra = words[i].split("=", 2);
                    // Only whole digit runs, with an optional minus sign, become int extras; a run
                    // beyond int range makes parseInt throw, which run() prints as an error; every
                    // word after the action needs an '='.
                    if (extra[1].matches("-?\\d+")) {
                        intent.putExtra(extra[0], Integer.parseInt(extra[1]));
                    } else {
                        intent.putExtra(extra[0], extra[1]);
                    }
                }
                // The broadcast is only queued here; run()'s settle() delivers it after this
                // event.
                application.sendBroadcast(intent);
                break;
            case "setting":
                // setting KEY VALUE: the value is everything after the first whitespace, so it may
                // contain spaces; a key with no value throws and is printed as an error.
                final String[] setting = argument.split("\\s+", 2);
                BaseApplication.getInjector().getInstance(SecureStorage.class)
                        .setValue(SettingKey.create(setting[0]), SettingValue.of(setting[1]));
                break;
            case "call":
                call(argument.split("\\s+"));
                break;
            case "alarm":
                final ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
                // Fires only the next scheduled alarm; the peek is repeated but sees the same
                // alarm each time, since nothing removes it before fireAlarm.
                if (alarms.peekNextScheduledAlarm() == null) {
                    say("alarm", "none set");
                } else {
                    say("alarm fires", new Date(alarms.peekNextScheduledAlarm().getTriggerAtMs()));
                    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                }
                break;
            case "wait":
                // wait N advances the main looper's clock by N seconds, running every task that
                // falls due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(argument)));
                break;
            case "touch":
                // touch down|move|up X Y: a finger on MainActivity's screen, at screen pixels X, Y
                final String[] touch = argument.split("\\s+");
                // Any word other than down or move counts as up: 'touch tap 10 20' lifts a finger
                // at 10, 20.
                final int action = touch[0].equals("down") ? MotionEvent.ACTION_DOWN
                        : touch[0].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
                final MotionEvent motion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                        Float.parseFloat(touch[1]), Float.parseFloat(touch[2]), 0);
                screen.get().dispatchTouchEvent(motion);
                // The obtained event is returned to the pool once it has been dispatched.
                motion.recycle();
                break;
            case "property":
                final String[] property = argument.split("\\s+", 2);
                ShadowSystemProperties.override(property[0], property[1]);
                break;
            case "pending":
                // Prints what showPendingActionFragment returned, then the fragment found under
                // the same argument used as its tag; that fragment's root view must be a TextView.
                say("pending action shown", screen.get().showPendingActionFragment(argument));
                final android.app.Fragment fragment = screen.get().getFragmentManager().findFragmentByTag(argument);
                if (fragment != null) {
                    say("screen part", fragment.getClass().getSimpleName() + ": " + ((TextView) fragment.getView()).getText());
                }
                break;
            case "device":
                device(application, argument.split("\\s+"));
                break;
            case "sleep":
                try {
                    // sleep N blocks the host thread for N real seconds without moving
                    // Robolectric's clock, so only work on real threads advances; an interrupt
                    // ends the sleep early and is kept on the thread.
                    Thread.sleep(Long.parseLong(argument) * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                break;
            case "keyguard":
                // Only the word secure makes the device secure; any other word makes it not
                // secure.
                shadowOf(application.getSystemService(KeyguardManager.class)).setIsDeviceSecure("secure".equals(argument));
                break;
            case "message":
                final String[] message = argument.split("\\s+", 2);
                // message ID [DATA]: the first word is the message id, and the rest, or an empty
                // string, is its data.
                BaseApplication.getInjector().getInstance(MessageBus.class).sendMessage(Message2.create(message[0], message.length > 1 ? message[1] : ""));
                break;
            case "snapshot":
                final String[] item = argument.split("\\s+");
                final KeyValueList values = new KeyValueList();
                for (int i = 1; i < item.length; i++) {
                    final String[] pair = item[i].split("=", 2);
                    // snapshot ITEM k=v...: because the argument splits on whitespace, a '+' in a
                    // value becomes a space, so 'snapshot s name=a+b' adds name='a b'.
                    values.addString(pair[0], pair[1].replace('+', ' '));
                }
                say("snapshot result", BaseApplication.getInjector().getInstance(SnapshotProcessor.class).add(item[0], values));
                break;
            case "tap":
                tapPendingAction(Integer.parseInt(argument));
                break;
            case "inventory":
                // Certificate work already handed to the executor finishes first, so the listing
                // includes it.
                finishBackgroundWork();
                for (final CertificateMetadata certificate : BaseApplication.getInjector().getInstance(CertificateRepository.class).getCertificates()) {
                    say("inventory", certificate);
                }
                break;
            case "grant":
                // Grants the whole argument as one permission through the shadow application,
                // after the app has started.
                shadowOf(application).grantPermissions(argument);
                break;
            case "storage":
                // storage PATH HOSTFILE: the host file lands at PATH under the device's first storage root
                final String[] copy = argument.split("\\s+", 2);
                try {
                    // storage PATH HOSTFILE: PATH resolves against the first of SdCardManager's
                    // external files dirs; missing parent directories are created and an existing
                    // file is replaced.
                    final File target = new File(BaseApplication.getInjector().getInstance(SdCardManager.class)
                            .getExternalFilesDirs().get(0), copy[0]);
                    target.getParentFile().mkdirs();
                    Files.copy(Paths.get(copy[1]), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    say("stored", target);
                } catch (IOException | SdCardException e) {
                    say("storage error", e);
                }
                break;
            case "password":
                // password TEXT: types TEXT into the open admin password dialog and taps its button
                if (dialog == null || dialog.get().isFinishing()) {
                    say("no dialog", argument);
                    break;
                }
                // Every EditText gets the text and every Button is clicked, in the depth-first
                // order of views(), so a field that comes before its button is filled before the
                // click.
                for (final View field : views(dialog.get().getWindow().getDecorView())) {
                    if (field instanceof EditText) {
                        ((EditText) field).setText(argument);
                    } else if (field instanceof Button) {
                        field.performClick();
                    }
                }
                break;
            case "zebra":
                final String[] zebra = argument.split("\\s+");
                // zebra service WORD sets the service's readiness, and only ready makes it ready;
                // any other first word installs the host file zebra[2] under the alias zebra[1].
                final CertInstaller certInstaller = CertInstaller.getInstanceBlocking(application, 0);
                if ("service".equals(zebra[0])) {
                    certInstaller.setServiceReady("ready".equals(zebra[1]));
                } else {
                    try {
                        certInstaller.installCertificate(zebra[1], Files.readAllBytes(Paths.get(zebra[2])));
                    } catch (IOException | java.security.cert.CertificateException e) {
                        say("error", e);
                    }
                }
                break;
            case "credentials":
                // The user clears the device's credentials (Samsung devices): the keystores empty.
                BaseApplication.getInjector().getInstance(SecurityPolicy.class).clearInstalledCertificates();
                break;
            default:
                say("unknown event", event[0]);
        }
    }

    /**
     * The user comes back to MainActivity, sees its pending actions and taps the Nth (from 1).
     */
    private void tapPendingAction(final int index) {
        // Pausing and resuming the screen plays the user's return to MainActivity; its rows are
        // read after that.
        screen.pause().resume();
        final ViewGroup content = (ViewGroup) screen.get().findViewById(android.R.id.content);
        // The rows are the children of the second child of the content view's first child; this
        // lookup depends on that layout.
        final ViewGroup rows = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        for (int i = 0; i < rows.getChildCount(); i++) {
            say("pending action " + (i + 1), ((TextView) rows.getChildAt(i)).getText().toString().replace('\n', ' '));
        }
        // The index counts from 1: 'tap 2' clicks the second row, while 0 or a number past the
        // last row prints 'no pending action'.
        if (index >= 1 && index <= rows.getChildCount()) {
            rows.getChildAt(index - 1).performClick();
        } else {
            say("no pending action", index);
        }
    }

    /**
     * Lets the agent's background executor finish what it was handed.
     */
    private static void finishBackgroundWork() {
        try {
            // Submits an empty task to the injected ExecutorService and blocks until it has run,
            // acting as a barrier behind the work handed in before it.
            BaseApplication.getInjector().getInstance(ExecutorService.class).submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            // An interruption or a failed task becomes an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
        // Idles afterwards, so results posted back to the main thread are handled too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's own state: device admin (activate the agent's), encryption active|inactive,
     * password sufficient|insufficient (whether the active password meets the policy),
     * state (prints the passcode, the policy, a managed profile's parent policy and the lock screen).
     */
    private static void device(final Application application, final String[] words) {
        // Uses the app's own managers, which share the device state set earlier.
        final DevicePolicyManager policyManager = (DevicePolicyManager) application.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName admin = new ComponentName(PACKAGE, Afw60CertifiedDeviceAdminReceiver.class.getName());
        final KeyguardManager keyguard = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        switch (words[0]) {
            case "admin":
                // device admin makes the agent's receiver an active admin.
                shadowOf(policyManager).setActiveAdmin(admin);
                break;
            case "encryption":
                // Only the word active sets the active status; any other word sets inactive.
                shadowOf(policyManager).setStorageEncryptionStatus("active".equals(words[1])
                        ? DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE : DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
                break;
            case "state":
                // The quality is printed in hex, and the passcode is whatever the shadow last
                // recorded as set.
                say("device", "passcode=" + shadowOf(policyManager).getLastSetPassword() + " quality=0x"
                        + Integer.toHexString(policyManager.getPasswordQuality(admin)) + " minLength=" + policyManager.getPasswordMinimumLength(admin)
                        + " secure=" + keyguard.isDeviceSecure() + " locked=" + keyguard.isKeyguardLocked());
                // Only a profile owner has a parent profile instance to report.
                if (policyManager.isProfileOwnerApp(PACKAGE)) {
                    final DevicePolicyManager parent = policyManager.getParentProfileInstance(admin);
                    say("device", "parent profile quality=0x" + Integer.toHexString(parent.getPasswordQuality(admin))
                            + " minLength=" + parent.getPasswordMinimumLength(admin));
                }
                break;
            case "password":
                // Any word but sufficient makes the active password insufficient.
                shadowOf(policyManager).setActivePasswordSufficient("sufficient".equals(words[1]));
                break;
            default:
                say("unknown device event", words[0]);
        }
    }

    /**
     * Public calls of the app whose callers lie outside it.
     */
    private static void call(final String[] words) {
        final Injector injector = BaseApplication.getInjector();
        // The first two words select the call, so every call needs at least two words; 'call
        // schedule add S1' schedules S1 as an EmptySchedule.
        switch (words[0] + " " + words[1]) {
            case "foreground start":
                injector.getInstance(ForegroundController.class).startForegroundService();
                break;
            case "foreground stop":
                injector.getInstance(ForegroundController.class).stopForegroundService();
                break;
            case "foreground doze-start":
                injector.getInstance(ForegroundController.class).startDozeExemption();
                break;
            case "foreground doze-stop":
                injector.getInstance(ForegroundController.class).stopDozeExemption();
                break;
            case "schedule add":
                final String id = words[2];
                // With a fourth word, the schedule is IntervalSchedule.parse of that word;
                // otherwise it is an EmptySchedule under the same id.
                final Schedule schedule = words.length > 3 ? IntervalSchedule.parse(id, words[3]) : new EmptySchedule(id);
                // The listener prints each run and the removal, tagged with the schedule id.
                injector.getInstance(ScheduleManager.class).schedule(schedule, new ScheduleListener() {
                    @Override
                    public void onSchedule() {
                        say("schedule ran", id);
                    }

                    @Override
                    public void onRemove() {
                        say("schedule removed", id);
                    }
                });
                break;
            case "schedule cancel":
                injector.getInstance(ScheduleManager.class).cancel(words[2]);
                break;
            case "knox create":
                // Each container call prints its result and then the owned container ids, so the
                // change is visible.
                say("container created", injector.getInstance(KnoxContainerManager.class).requestContainerCreation());
                say("owned containers", injector.getInstance(KnoxContainerManager.class).getOwnedContainerIds());
                break;
            case "knox remove":
                say("container removed", injector.getInstance(KnoxContainerManager.class)
                        .requestContainerDeletion(new KnoxContainer(Integer.parseInt(words[2]))));
                say("owned containers", injector.getInstance(KnoxContainerManager.class).getOwnedContainerIds());
                break;
            case "admin run":
                // run() and getDefault() return different strings, so the printed result shows
                // which one AdminContext handed back.
                say("admin run result", injector.getInstance(AdminContext.class).execute(new AdminRunnableWithResult<String, RuntimeException>() {
                    @Override
                    public String run() {
                        return "ran with admin";
                    }

                    @Override
                    public String getDefault() {
                        return "default value";
                    }

                    @Override
                    public String describe() {
                        return "host admin work";
                    }
                }));
                break;
            case "admin task":
                // The task only prints; its rollback does nothing, and the error callback prints
                // the error's message.
                new AdminTask<String, RuntimeException>(new Task<String, RuntimeException>() {
                    @Override
                    public void execute(final TaskCallback<String> callback) {
                        say("admin task", "ran");
                    }

                    @Override
                    public void rollback(final TaskCallback<String> callback) {
                    }
                }, injector.getInstance(AdminContext.class)).execute(error -> say("admin task error", error.getMessage()));
                break;
            case "backup save":
                injector.getInstance(AgentBackupManager.class).backupSettings(BACKUP);
                // After saving, prints the BackupStorage through its toString.
                say("backup", BACKUP);
                break;
            case "backup restore":
                injector.getInstance(AgentBackupManager.class).restoreSettings(BACKUP);
                break;
            case "exit now":
                // The exit hook is installed before the call, so a System.exit inside
                // AppExitHandler throws instead of ending the JVM.
                catchAppExit();
                injector.getInstance(AppExitHandler.class).exit();
                break;
            case "exit after":
                catchAppExit();
                injector.getInstance(AppExitHandler.class).exitAfterDelay(Long.parseLong(words[2]));
                break;
            case "macro path":
                say("macro path", injector.getInstance(MacroAndroidEnvironment.class).getRealPath(words[2]));
                break;
            case "macro env":
                // A TreeMap sorts the variables by name, so the printed map has a stable order.
                say("macro env", new TreeMap<>(injector.getInstance(MacroAndroidEnvironment.class).getEnvironment()));
                break;
            default:
                // An unknown pair of words is printed, not thrown.
                say("unknown call", words[0] + " " + words[1]);
        }
    }

    /**
     * The process's end: System.exit from AppExitHandler is turned into an exception the run
     * prints, so that the host goes on.
     */
    @SuppressWarnings("removal")
    private static void catchAppExit() {
        // Allowing every permission check keeps all other work running, including a later
        // catchAppExit() replacing this manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(final java.security.Permission permission) {
            }

            @Override
            public void checkExit(final int status) {
                // Only an exit whose call stack passes through AppExitHandler is refused, and
                // every other System.exit goes through; the SecurityException is unchecked, so
                // when it leaves play(), run() prints it as an error.
                for (final StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().equals(AppExitHandler.class.getName())) {
                        throw new SecurityException("the app exits with status " + status);
                    }
                }
            }
        });
    }

    /**
     * Idles the main looper and runs the queued background (AsyncTask) work until neither has more.
     */
    private void settle() {
        // Idling can queue AsyncTask work, and that work can post back to the main thread, so the
        // two alternate until runAll() finds nothing left to run.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (backgroundWork.runAll() > 0);
        // Activities started in the meantime are handled last; the idle inside
        // runStartedActivities() does not rerun background work.
        runStartedActivities();
    }

    /**
     * Plays the system's part for activities: the admin password dialog's intents reach the dialog
     * (singleTop: the open one gets the next intent); the others are printed.
     */
    private void runStartedActivities() {
        // All pending intents are taken first; since the shadow hands back the latest one first,
        // adding each at the front restores the order in which they were started.
        final java.util.LinkedList<Intent> started = new java.util.LinkedList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.addFirst(next); // the shadow hands the latest first
        }
        for (final Intent intent : started) {
            final StringBuilder extras = new StringBuilder();
            for (final String key : intent.getExtras() == null ? java.util.Collections.<String>emptySet() : intent.getExtras().keySet()) {
                final Object value = intent.getExtras().get(key);
                // Byte arrays are printed as their length, and other extras as their string form.
                extras.append(' ').append(key).append('=').append(value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
            }
            say("activity started", intent + extras.toString());
            // Only the admin password dialog is run; other activities are printed but not created.
            if (!"net.quaritor.mobicontrol.admin.PASSWORD_DIALOG".equals(intent.getAction())) {
                continue;
            }
            // A new dialog is built when none is open or the last one is finishing; otherwise the
            // open one receives the intent, as a singleTop activity would.
            if (dialog == null || dialog.get().isFinishing()) {
                dialog = Robolectric.buildActivity(AdminModeDialogActivity.class, intent).setup();
            } else {
                dialog.newIntent(intent);
            }
            // Idles so that the dialog's posted work runs before its views are read.
            shadowOf(Looper.getMainLooper()).idle();
            final StringBuilder shown = new StringBuilder();
            for (final View view : views(dialog.get().getWindow().getDecorView())) {
                // TextView also covers EditText and Button, so field and button texts appear in
                // the printed line.
                if (view instanceof TextView) {
                    shown.append(" [").append(((TextView) view).getText()).append(']');
                }
            }
            say("dialog", dialog.get().isFinishing() ? "closed" : "shows" + shown);
        }
    }

    /**
     * Collects the root and every descendant in depth-first pre-order, each parent before its
     * children.
     */
    private static List<View> views(final View root) {
        final List<View> views = new java.util.ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * Plays the system's part for services: each started intent reaches its service.
     */
    private void runStartedServices(final Application application) throws ReflectiveOperationException {
        Intent intent;
        // Each intent must name an explicit component, because its class name selects, and on
        // first use creates, the controller.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // Class.forName loads the named class, and asSubclass rejects any class that is
                // not a Service.
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            }
            say("service command", intent.getComponent().getShortClassName() + " " + intent.getAction());
            // Every command carries a new, increasing start id.
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        for (final ServiceController<? extends Service> service : services.values()) {
            final ShadowService shadow = shadowOf(service.get());
            // The latest wake lock is process-wide, so every service's line reports the same
            // wakeLockHeld value.
            final PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
            // foreground is true only when a notification was set and foreground has not been
            // stopped since.
            final String state = "foreground=" + (shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped())
                    + " stoppedSelf=" + shadow.isStoppedBySelf() + " wakeLockHeld=" + (wakeLock != null && wakeLock.isHeld());
            // put returns the previous state, which is null the first time, so a line is printed
            // for a new service and for each change, and nothing when the state is unchanged.
            if (!state.equals(serviceStates.put(service.get().getClass().getSimpleName(), state))) {
                say("service state", service.get().getClass().getSimpleName() + " " + state);
            }
        }
    }

    private void printAppOutput() {
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("mdmagent");
        // getLogsForTag returns the tag's whole history; the counter skips items already printed
        // after earlier events.
        for (; printedLogs < logs.size(); printedLogs++) {
            say("log", logs.get(printedLogs).msg);
        }
        // Only the latest toast is printed, and the reset keeps it from being printed again after
        // the next event.
        if (ShadowToast.getTextOfLatestToast() != null) {
            say("toast", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private static void say(final String what, final Object value) {
        // Two spaces indent each output line under the '> ' echo of its event.
        System.out.println("  [" + what + "] " + value);
    }
}
