/*
 * A schedule that has an identifier but no occurrences and no wakeup. When ScheduleManager asks
 * hasNextOccurrence it gets false, so it only logs that there is nothing to schedule and never
 * sets an alarm.
 */
package net.quaritor.mobicontrol.schedule;

import net.quaritor.mobicontrol.util.Preconditions;

public class EmptySchedule implements Schedule {

    private final String id;

    public EmptySchedule(final String id) {
        Preconditions.checkNotEmpty(id, "scheduleId parameter can't be null or empty.");

        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isWakeupEnabled() {
        return false;
    }

    @Override
    public boolean hasNextOccurrence(final long currentTime) {
        return false;
    }

    @Override
    public long computeNextTime(final long currentTime) {
        return 0;
    }
}
