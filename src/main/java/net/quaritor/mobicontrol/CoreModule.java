/*
 * Binds what every feature module may inject: the Context and DeviceInfo passed in, the alarm and
 * device policy services fetched from that context, one background thread, and a singleton
 * ScheduleManager.
 */
package net.quaritor.mobicontrol;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.google.inject.Singleton;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.quaritor.mobicontrol.device.DeviceInfo;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.schedule.ScheduleManager;

/**
 * The bindings every feature shares: the application context, its system services, the device,
 * the background executor, the scheduler, and the (possibly empty) maps the feature modules add to.
 */
public class CoreModule extends FeatureModule {
    private final Context context;
    private final DeviceInfo deviceInfo;

    public CoreModule(final Context context, final DeviceInfo deviceInfo) {
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    @Override
    protected void configure() {
        bind(Context.class).toInstance(context);
        bind(DeviceInfo.class).toInstance(deviceInfo);
        bind(AlarmManager.class).toInstance((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        bind(DevicePolicyManager.class).toInstance((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        // One single-thread executor serves both Executor and ExecutorService, so tasks submitted
        // through either run one at a time, in submission order.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        bind(Executor.class).toInstance(executor);
        bind(ExecutorService.class).toInstance(executor);
        bind(ScheduleManager.class).in(Singleton.class);
        // Each getter creates its map binder; calling them here makes the maps injectable, empty,
        // even when no chosen feature module adds an entry.
        getScriptCommandBinder();
        getApplyCommandBinder();
        getSnapshotItemBinder();
        getPendingActionWorkerBinder();
        getPendingActionFragmentBinder();
    }
}
