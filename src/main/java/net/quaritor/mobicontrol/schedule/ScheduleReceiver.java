/*
 * The broadcast receiver that ScheduleManager registers for one schedule. On each alarm it
 * notifies the listener and then, if the manager still has the schedule registered, asks it to set
 * the next alarm. When the manager cancels the schedule, onRemove passes the removal to the
 * listener.
 */
package net.quaritor.mobicontrol.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Scheduled broadcast receiver.
 */
class ScheduleReceiver extends BroadcastReceiver {

    private final Schedule schedule;
    private final ScheduleListener listener;
    private final ScheduleManager scheduler;

    private final Logger logger;

    ScheduleReceiver(@NotNull Schedule schedule, @NotNull ScheduleListener listener, @NotNull ScheduleManager scheduler,
            @NotNull Logger logger) {
        this.scheduler = scheduler;
        this.schedule = schedule;
        this.listener = listener;
        this.logger = logger;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        logger.debug("[ScheduleReceiver][onReceive] begin - scheduleId: '%s'", schedule.getId());

        listener.onSchedule();

        // Checked after the listener has run, so a listener running directly that cancels its own
        // schedule ends the chain; without the check, the precondition in scheduleNext would fail.
        if (scheduler.isScheduled(schedule.getId())) {
            scheduler.scheduleNext(schedule);
        }

        logger.debug("[ScheduleReceiver][onReceive] end - scheduleId: '%s'", schedule.getId());
    }

    public void onRemove() {
        listener.onRemove();
    }
}
