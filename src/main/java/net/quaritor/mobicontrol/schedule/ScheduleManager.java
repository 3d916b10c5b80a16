/*
 * Binds schedules to Android alarms. Each registered schedule gets its own dynamically registered
 * broadcast receiver and a one-shot PendingIntent whose action carries the schedule id, so
 * broadcasts are kept apart per schedule. When an alarm fires, the receiver notifies the listener
 * and calls scheduleNext, which sets the following alarm while the schedule is still registered.
 * The receivers and pendingIntents maps, keyed by id, are the shared state. The public entry
 * points are synchronized on the manager, but scheduleNext itself is not.
 */
package net.quaritor.mobicontrol.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PatternMatcher;

import com.google.inject.Inject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import net.quaritor.mobicontrol.annotation.Internal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.DateUtils;
import net.quaritor.mobicontrol.util.Preconditions;

import org.jetbrains.annotations.NotNull;

/**
 * Scheduler for AlarmManager.
 */
public class ScheduleManager {

    public static final String ACTION_BASE = "net.quaritor.mobicontrol.schedule.ACTION";

    private final Map<String, ScheduleReceiver> receivers = new HashMap<>();
    private final Map<String, PendingIntent> pendingIntents = new HashMap<>();

    private final Context context;
    private final AlarmManager alarmManager;
    private final String receivePermission;
    private final Clock clock;
    private final Executor executor;

    private final Logger logger;

    @Inject
    public ScheduleManager(@NotNull Context context, @NotNull AlarmManager alarmManager, @NotNull Clock clock, @NotNull Executor executor,
                          @NotNull Logger logger) {

        this.logger = logger;
        this.context = context;
        this.alarmManager = alarmManager;
        this.clock = clock;
        this.executor = executor;
        // Passed to registerReceiver, so only broadcasters holding this package-specific
        // permission can deliver to schedule receivers.
        receivePermission = context.getPackageName() + ".permission.RECEIVE_ALARMS";
    }

    public synchronized void schedule(@NotNull Schedule schedule, @NotNull ScheduleListener listener) {
        // The listener is wrapped so that runtime exceptions are logged instead of thrown, and the
        // call is handed to the executor. The receiver's onReceive therefore goes on to
        // scheduleNext without waiting for the listener.
        register(schedule, new AsyncScheduleListener(executor, new SafeScheduleListener(listener, logger)));
    }

    /**
     * Registers provided schedule listener and executes it in current thread.
     */
    public synchronized void scheduleDirect(@NotNull Schedule schedule, @NotNull ScheduleListener listener) {
        // Only the exception-logging wrapper is applied, so onSchedule finishes on the
        // broadcast-delivering thread before the next alarm is set.
        register(schedule, new SafeScheduleListener(listener, logger));
    }

    /**
     * Cancels alarm manager for specified alarm identifier.
     *
     * @param scheduleId schedule identifier
     */
    public synchronized void cancel(@NotNull String scheduleId) {
        logger.debug("[Schedule][remove] - remove schedule for [%s]", scheduleId);

        // Unknown ids are harmless here: both map removals return null and their branches are
        // skipped.
        final PendingIntent pendingIntent = pendingIntents.remove(scheduleId);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }

        ScheduleReceiver scheduleReceiver = receivers.remove(scheduleId);
        if (scheduleReceiver != null) {
            context.unregisterReceiver(scheduleReceiver);
            // onRemove passes through the same wrapper chain as onSchedule, so for schedule() it
            // also runs on the executor.
            scheduleReceiver.onRemove();
        }
    }

    public synchronized boolean isScheduled(String scheduleId) {
        return receivers.get(scheduleId) != null;
    }

    @Internal
    ScheduleReceiver createReceiver(Schedule schedule, ScheduleListener listener) {
        return new ScheduleReceiver(schedule, listener, this, logger);
    }

    void scheduleNext(Schedule schedule) {

        // Requires the receiver to be in the map already, so register must put it there before
        // calling this.
        Preconditions.checkNotNull(receivers.get(schedule.getId()), String.format("[%s]receiver should be active", schedule.getId()));

        final long currentTime = clock.currentTimeMillis();
        if (schedule.hasNextOccurrence(currentTime)) {
            long time = schedule.computeNextTime(currentTime);
            // RTC_WAKEUP wakes the device at the alarm time; RTC waits until the device is next
            // awake.
            final int alarmType = schedule.isWakeupEnabled() ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
            PendingIntent pendingIntent = createPendingIntent(schedule.getId());
            // Replaces the intent from the previous occurrence, so cancel always finds the latest
            // alarm for the id.
            pendingIntents.put(schedule.getId(), pendingIntent);

            logger.debug("[dc][Schedule][scheduleNext] Next time:%s,id:%s", DateUtils.formatDate(new Date(time)), schedule.getId());

            logger.debug("[Schedule][scheduleNext] - current time [%s][%s]", currentTime, new Date(currentTime));
            logger.debug("[Schedule][scheduleNext] - add next schedule for [%s] scheduled to [%s][%s]", schedule.getId(), time, new Date(time));

            alarmManager.set(alarmType, time, pendingIntent);
        } else {
            logger.debug("[Schedule][scheduleNext] nothing to schedule");
        }
    }

    @Internal
    PendingIntent createPendingIntent(String scheduleId) {
        Intent i = new Intent(ACTION_BASE + scheduleId);
        i.setData(Uri.parse("schedule://" + scheduleId));
        i.addCategory("net.quaritor.mobicontrol");
        // The request code is shared, but each id gives a different action, so each schedule gets
        // its own PendingIntent. FLAG_ONE_SHOT makes each intent usable once, which is why a new
        // one is created for every occurrence.
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void register(@NotNull Schedule schedule, @NotNull ScheduleListener listener) {

        // Registering an id again first cancels its old alarm and receiver and calls the old
        // listener's onRemove.
        if (isScheduled(schedule.getId())) {
            cancel(schedule.getId());
        }

        ScheduleReceiver receiver = createReceiver(schedule, listener);
        IntentFilter filter = createIntentFilter(schedule.getId());
        context.registerReceiver(receiver, filter, receivePermission, null);

        Preconditions.checkArgument(receivers.get(schedule.getId()) == null, String.format("Schedule already added [%s]", schedule.getId()));

        receivers.put(schedule.getId(), receiver);
        // Sets the first alarm right away. With an EmptySchedule or an interval that has ended, no
        // alarm is set, but the receiver stays registered and isScheduled keeps returning true.
        scheduleNext(schedule);
    }

    private static IntentFilter createIntentFilter(String scheduleId) {

        IntentFilter i = new IntentFilter(ACTION_BASE + scheduleId);
        // The scheme, action and category here must match the intent built in createPendingIntent,
        // or the receiver would not get the broadcast.
        i.addDataScheme("schedule");
        i.addDataPath(scheduleId, PatternMatcher.PATTERN_LITERAL);
        i.addCategory("net.quaritor.mobicontrol");

        return i;
    }
}
