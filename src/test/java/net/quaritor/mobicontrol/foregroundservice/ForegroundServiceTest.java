/*
 * Checks ForegroundService through its controllers and through its own start commands, with one
 * ServiceController built per test. Controller calls only queue start intents on the shadow
 * application; deliverStartedIntents() hands them to the service in order, and the main looper's
 * clock is then advanced to observe the delayed stop.
 */
package net.quaritor.mobicontrol.foregroundservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import net.quaritor.mobicontrol.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * create() runs onCreate once, and each test instance gets its own service.
     */
    private final ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class).create();

    @Test
    public void controllerCallsReachTheServiceWhichLeavesForeground30sAfterTheLastStop() {
        final ForegroundController controller = BaseApplication.getInjector().getInstance(ForegroundController.class);
        controller.startForegroundService();
        // Two starts and, below, two stops: the foreground ends 30 seconds after the last stop,
        // not after the first.
        controller.startForegroundService();
        deliverStartedIntents();
        final ShadowService shadow = shadowOf(service.get());
        assertNotNull(shadow.getLastForegroundNotification());

        controller.stopForegroundService();
        controller.stopForegroundService();
        deliverStartedIntents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        // At 29 seconds after the stops the service is still in foreground; 2 more seconds cross
        // the 30-second mark, and the service both leaves foreground and stops itself.
        assertFalse(shadow.isForegroundStopped());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void dozeExemptionHoldsTheWakeLockAndItsStopEndsForegroundAtOnce() {
        start(ForegroundService.STARTFOREGROUND_DOZEEXEMPTION_ACTION);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        start(ForegroundService.STOPFOREGROUND_DOZEEXEMPTION_ACTION);
        // Stopping the exemption releases the wake lock and ends foreground without any looper
        // idling.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void provisionAwareControllerDropsCallsUntilProvisioned() {
        final ProvisionAwareForegroundServiceController controller = BaseApplication.getInjector()
                .getInstance(ProvisionAwareForegroundServiceController.class);
        controller.startForegroundService();
        // Before the provisioning stage is stored, the start is dropped and no service intent is
        // queued.
        assertEquals(null, shadowOf(application).getNextStartedService());
        // commit() writes synchronously, so the controller's next call already sees the stage in
        // the secure_storage preferences; mode 0 is MODE_PRIVATE.
        application.getSharedPreferences("secure_storage", 0).edit().putString("Provision.stage", "1").commit();
        controller.startForegroundService();
        assertEquals(ForegroundService.STARTFOREGROUND_ACTION, shadowOf(application).getNextStartedService().getAction());
    }

    private void start(final String action) {
        // Every command uses flags 0 and start id 1; the tests do not depend on the id.
        service.withIntent(new Intent(action)).startCommand(0, 1);
    }

    /**
     * Drains every service intent queued on the shadow application and runs each one as a start
     * command on this test's single service, whatever component the intent names.
     */
    private void deliverStartedIntents() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
    }
}
