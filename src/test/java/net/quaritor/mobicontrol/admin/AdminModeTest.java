/*
 * Exercises the agent's admin-mode switch under Robolectric: a touch gesture that opens the
 * password dialog, password entry that turns the mode on and starts MainActivity, bus messages and
 * broadcasts that reset the mode, and AdminTask's check on the app's device admin. Every test
 * takes AdminModeDirector, SecureStorage and the other collaborators from the application's Guice
 * injector, so they act on the same stored flag and password keys the production code uses. setUp
 * must run before any test: it drains the start-up AsyncTask work and then makes later AsyncTasks
 * run inline on the calling thread. Gestures are replayed through a fresh delegate driven by a
 * clock the test moves by hand.
 */
package net.quaritor.mobicontrol.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.inject.Injector;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.afw.certified.Afw60CertifiedDeviceAdminReceiver;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pipeline.Task;
import net.quaritor.mobicontrol.pipeline.TaskCallback;
import net.quaritor.mobicontrol.schedule.Clock;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.util.Base64Codec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminModeTest {
    /**
     * Keys built from the director's own constants, so reads here see the same entries the
     * director writes; the wipe test checks that both end up absent.
     */
    private static final SettingKey FLAG = SettingKey.create(AdminModeDirector.AUTH_ADMIN_MODE_FLAG);
    private static final SettingKey PASSWORD = SettingKey.create(AdminModeDirector.AUTH_ADMIN_PASSWORD);

    private Application application;
    private Injector injector;
    private AdminModeDirector director;
    private SecureStorage storage;
    /**
     * Fake clock time in milliseconds, read by the gesture delegate; gesture() advances it by the
     * wait, so the three gestures in one test move it 1000, 2500, 4501, 6502. JUnit makes a new
     * instance per test, so each test starts again at 1000.
     */
    private long now = 1000;

    @Before
    public void setUp() throws InterruptedException {
        // The start's user-mode switch runs on AsyncTask's real executor: let it end, then run the test's inline.
        final CountDownLatch started = new CountDownLatch(1);
        // Queued behind whatever start-up work already sits on the serial executor, so the
        // countdown fires only once that work has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(started::countDown);
        started.await(10, TimeUnit.SECONDS);
        // Delivers the main-thread callbacks of the finished start-up tasks before the executor is
        // swapped.
        shadowOf(Looper.getMainLooper()).idle();
        // From here on, AsyncTask work triggered by a test finishes on the calling thread before
        // the test's next line.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        application = RuntimeEnvironment.getApplication();
        injector = BaseApplication.getInjector();
        director = injector.getInstance(AdminModeDirector.class);
        storage = injector.getInstance(SecureStorage.class);
        // Drops activity starts left over from start-up, so getNextStartedActivity sees only the
        // test's own.
        shadowOf(application).clearNextStartedActivities();
    }

    @Test
    public void gestureRightWaitAndBackAsksForThePassword() {
        // Touches down at x 10, waits 2001 ms inside the box at x 150, comes back to x 40 and
        // lifts at x 20, all at y 200.
        gesture(10, 150, 2001, 40, 20);
        final Intent dialog = shadowOf(application).getNextStartedActivity();
        assertEquals("net.quaritor.mobicontrol.admin.PASSWORD_DIALOG", dialog.getAction());
        assertEquals(1, dialog.getIntExtra("dialog_type", 0));
    }

    @Test
    public void gestureFailsWhenTooShortNotBackOrOffTheTrack() {
        // Only 1500 ms in the box, shorter than the 2001 ms wait that passes above.
        gesture(10, 150, 1500, 40, 20);
        // Moves on to x 200 instead of back toward the start, then lifts at x 100.
        gesture(10, 150, 2001, 200, 100);
        // Same path as the passing gesture, but the return move and the lift happen at y 400, off
        // the y 200 track.
        gesture(10, 150, 2001, 40, 20, 400);
        // None of the three gestures may start anything; a null means no activity start at all.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void rightPasswordEntersAdminModeAndOpensMainActivity() throws Exception {
        // The stored value is Base64Codec.hash of the text; entering the plain text has to match
        // it.
        storage.setValue(PASSWORD, SettingValue.of(Base64Codec.hash("secret")));
        assertTrue(director.tryEnterAdminMode("secret"));
        // Drains the main looper, so work the entry posted there has run before the mode and the
        // started activities are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(director.isAdminMode());
        // latest first: the progress dialog closes after MainActivity opens
        assertEquals(3, shadowOf(application).getNextStartedActivity().getIntExtra("dialog_type", 0));
        assertEquals("net.quaritor.mobicontrol.ui.MainActivity", shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        // Oldest start: dialog_type 2, shown before MainActivity opens.
        assertEquals(2, shadowOf(application).getNextStartedActivity().getIntExtra("dialog_type", 0));
    }

    @Test
    public void wrongPasswordToastsAndStaysInUserMode() throws Exception {
        storage.setValue(PASSWORD, SettingValue.of(Base64Codec.hash("secret")));
        // Differs from the stored password only in the case of the first letter, so the check is
        // case-sensitive.
        assertFalse(director.tryEnterAdminMode("Secret"));
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
        assertFalse(director.isAdminMode());
    }

    @Test
    public void noStoredPasswordLetsAnyEntryIn() {
        // Fresh storage holds no password, so the director reports itself unconfigured and admits
        // any text.
        assertFalse(director.isAdminModeConfigured());
        assertTrue(director.tryEnterAdminMode("anything"));
        assertTrue(director.isAdminMode());
    }

    @Test
    public void userModeFlagFollowsStartupFeatureShutdownAndWipe() {
        final MessageBus bus = injector.getInstance(MessageBus.class);
        // A feature message carrying rollback switches admin mode on.
        bus.sendMessage(Message2.create("net.quaritor.mobicontrol.feature", "rollback"));
        assertTrue(director.isAdminMode());
        // The start-up message puts the agent back in user mode.
        bus.sendMessage(Message2.create(BaseApplication.STARTUP));
        assertFalse(director.isAdminMode());
        director.setAdminMode(true);
        application.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // The shutdown receiver runs only once the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(director.isAdminMode());
        director.setAdminMode(true);
        // Any non-empty value will do; the wipe must remove it along with the flag.
        storage.setValue(PASSWORD, SettingValue.of("hash"));
        bus.sendMessage(Message2.create("net.quaritor.mobicontrol.agentWipe"));
        assertFalse(storage.getValue(FLAG).getString().isPresent());
        assertFalse(storage.getValue(PASSWORD).getString().isPresent());
    }

    @Test
    public void adminWorkRunsOnlyWhileTheAppsDeviceAdminIsActive() {
        final DevicePolicyManager policy = (DevicePolicyManager) application.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // An admin from another package is active, so the app's own receiver is not.
        shadowOf(policy).setActiveAdmin(new ComponentName("other.app", "other.app.Admin"));
        final String[] outcome = new String[1];
        // The task cannot run, so the error callback writes its message into outcome instead of
        // ran.
        new AdminTask<>(recordingTask(outcome), injector.getInstance(AdminContext.class)).execute(error -> outcome[0] = error.getMessage());
        assertEquals("Trying to execute AdminTask with disabled admin", outcome[0]);

        // The app's Afw60CertifiedDeviceAdminReceiver counts as its active device admin.
        shadowOf(policy).setActiveAdmin(new ComponentName(application, Afw60CertifiedDeviceAdminReceiver.class));
        new AdminTask<>(recordingTask(outcome), injector.getInstance(AdminContext.class)).execute(error -> outcome[0] = error.getMessage());
        // ran shows that the wrapped task executed and that no error message replaced it
        // afterwards.
        assertEquals("ran", outcome[0]);
    }

    /**
     * Marks outcome when executed; it never calls back and rollback does nothing, so the marker is
     * the only sign that it ran.
     */
    private static Task<String, RuntimeException> recordingTask(final String[] outcome) {
        return new Task<String, RuntimeException>() {
            @Override
            public void execute(final TaskCallback<String> callback) {
                outcome[0] = "ran";
            }

            @Override
            public void rollback(final TaskCallback<String> callback) {
            }
        };
    }

    /**
     * Down at (startX, 200), into the waiting box at waitX, waits, out at returnX, up at upX (at upY, 200 unless given).
     */
    private void gesture(final int startX, final int waitX, final long waitMs, final int returnX, final int upX, final int... upY) {
        // A new delegate for each gesture reads time from the now field, so moving now between two
        // moves stands for the wait.
        final AdminModeGestureDelegate delegate = new AdminModeGestureDelegate(director, new AdminModeGesturePresetProvider(), new Clock() {
            @Override
            public long currentTimeMillis() {
                return now;
            }
        }, injector.getInstance(Logger.class));
        delegate.initGestureValidation(startX, 200, 320, 1f);
        delegate.handleMoveEvent(waitX, 200);
        now += waitMs;
        // The return move also uses upY, so an off-track gesture has left the track before the
        // lift.
        delegate.handleMoveEvent(returnX, upY.length > 0 ? upY[0] : 200);
        delegate.handleUpEvent(upX, upY.length > 0 ? upY[0] : 200);
    }
}
