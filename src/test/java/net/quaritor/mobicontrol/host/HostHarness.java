package net.quaritor.mobicontrol.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import com.google.inject.Injector;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.certificate.CertificateMetadata;
import net.quaritor.mobicontrol.certificate.CertificateRepository;
import net.quaritor.mobicontrol.foregroundservice.ForegroundController;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.platform.DeviceOwnership;
import net.quaritor.mobicontrol.schedule.IntervalSchedule;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

/**
 * The host: plays the device and the deployment server around the agent. It sets up the simulated
 * device (-Dhost.vendor: the Build.MANUFACTURER; -Dhost.ownership: comma-separated ownerships),
 * starts the app from its manifest, opens MainActivity, then plays the host script
 * (-Dhost.script), one event a line, printing what the app logs, shows and sends back.
 * Events: script LINE | broadcast ACTION [key=value]... | setting Section.Key VALUE | wait SECONDS
 * | call foreground start|stop|doze-start|doze-stop | call schedule add ID START,END,PERIOD
 * | call schedule cancel ID | keyguard secure|insecure | message TARGET | snapshot NAME key=value...
 * | tap N (the Nth pending action on MainActivity) | inventory.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowCertificatePolicyManager.class)
public class HostHarness {
    private static final String PACKAGE = "net.quaritor.mobicontrol";
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, String> serviceStates = new HashMap<>();
    private int printedLogs;
    private int startId;
    private ActivityController<MainActivity> screen;

    @Test
    public void run() throws IOException, ReflectiveOperationException {
        ShadowAlarmManager.setAutoSchedule(true);
        setUpDevice(System.getProperty("host.vendor", ""), System.getProperty("host.ownership", ""));
        final Application application = RuntimeEnvironment.getApplication();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        final Activity activity = screen.get();
        say("screen", activity.getClass().getSimpleName());
        printAppOutput();
        final String script = System.getProperty("host.script");
        if (script == null) {
            return;
        }
        for (final String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            play(application, line.trim().split("\\s+", 2));
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices(application);
            printAppOutput();
        }
    }

    private static void setUpDevice(final String vendor, final String ownerships) {
        if (!vendor.isEmpty()) {
            ShadowBuild.setManufacturer(vendor);
        }
        // The owner state is the device's, shared by every DevicePolicyManager of the app.
        final DevicePolicyManager policyManager = Shadow.newInstanceOf(DevicePolicyManager.class);
        final ComponentName admin = new ComponentName(PACKAGE, PACKAGE + ".DeviceAdmin");
        for (final String ownership : ownerships.split(",")) {
            if (ownership.equals(DeviceOwnership.AFW_MANAGED_PROFILE.name())) {
                shadowOf(policyManager).setProfileOwner(admin);
            } else if (ownership.equals(DeviceOwnership.AFW_MANAGED_DEVICE.name())) {
                shadowOf(policyManager).setDeviceOwner(admin);
            }
        }
    }

    private void play(final Application application, final String[] event) {
        final String argument = event.length > 1 ? event[1] : "";
        switch (event[0]) {
            case "script":
                say("script result", BaseApplication.getInjector().getInstance(ScriptExecutor.class).execute(argument));
                break;
            case "broadcast":
                final String[] words = argument.split("\\s+");
                final Intent intent = new Intent(words[0]);
                for (int i = 1; i < words.length; i++) {
                    final String[] extra = words[i].split("=", 2);
                    if (extra[1].matches("-?\\d+")) {
                        intent.putExtra(extra[0], Integer.parseInt(extra[1]));
                    } else {
                        intent.putExtra(extra[0], extra[1]);
                    }
                }
                application.sendBroadcast(intent);
                break;
            case "setting":
                final String[] setting = argument.split("\\s+", 2);
                BaseApplication.getInjector().getInstance(SecureStorage.class)
                        .setValue(SettingKey.create(setting[0]), SettingValue.of(setting[1]));
                break;
            case "call":
                call(argument.split("\\s+"));
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(argument)));
                break;
            case "keyguard":
                shadowOf(application.getSystemService(KeyguardManager.class)).setIsDeviceSecure("secure".equals(argument));
                break;
            case "message":
                BaseApplication.getInjector().getInstance(MessageBus.class).sendMessage(Message2.create(argument));
                break;
            case "snapshot":
                final String[] item = argument.split("\\s+");
                final KeyValueList values = new KeyValueList();
                for (int i = 1; i < item.length; i++) {
                    final String[] pair = item[i].split("=", 2);
                    values.addString(pair[0], pair[1].replace('+', ' '));
                }
                say("snapshot result", BaseApplication.getInjector().getInstance(SnapshotProcessor.class).add(item[0], values));
                break;
            case "tap":
                tapPendingAction(Integer.parseInt(argument));
                break;
            case "inventory":
                finishBackgroundWork();
                for (final CertificateMetadata certificate : BaseApplication.getInjector().getInstance(CertificateRepository.class).getCertificates()) {
                    say("inventory", certificate);
                }
                break;
            default:
                say("unknown event", event[0]);
        }
    }

    /**
     * The user comes back to MainActivity, sees its pending actions and taps the Nth (from 1).
     */
    private void tapPendingAction(final int index) {
        screen.pause().resume();
        final ViewGroup content = (ViewGroup) screen.get().findViewById(android.R.id.content);
        final ViewGroup rows = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        for (int i = 0; i < rows.getChildCount(); i++) {
            say("pending action " + (i + 1), ((android.widget.TextView) rows.getChildAt(i)).getText().toString().replace('\n', ' '));
        }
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
            BaseApplication.getInjector().getInstance(ExecutorService.class).submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Public calls of the app whose callers lie outside it.
     */
    private static void call(final String[] words) {
        final Injector injector = BaseApplication.getInjector();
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
                injector.getInstance(ScheduleManager.class).schedule(IntervalSchedule.parse(id, words[3]), new ScheduleListener() {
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
            default:
                say("unknown call", words[0] + " " + words[1]);
        }
    }

    /**
     * Plays the system's part for services: each started intent reaches its service.
     */
    private void runStartedServices(final Application application) throws ReflectiveOperationException {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            }
            say("service command", intent.getComponent().getShortClassName() + " " + intent.getAction());
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        for (final ServiceController<? extends Service> service : services.values()) {
            final ShadowService shadow = shadowOf(service.get());
            final PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
            final String state = "foreground=" + (shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped())
                    + " stoppedSelf=" + shadow.isStoppedBySelf() + " wakeLockHeld=" + (wakeLock != null && wakeLock.isHeld());
            if (!state.equals(serviceStates.put(service.get().getClass().getSimpleName(), state))) {
                say("service state", service.get().getClass().getSimpleName() + " " + state);
            }
        }
    }

    private void printAppOutput() {
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("mdmagent");
        for (; printedLogs < logs.size(); printedLogs++) {
            say("log", logs.get(printedLogs).msg);
        }
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            say("activity started", started);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            say("toast", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private static void say(final String what, final Object value) {
        System.out.println("  [" + what + "] " + value);
    }
}
