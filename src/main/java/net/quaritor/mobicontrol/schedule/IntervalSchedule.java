/*
 * Describes a repeating schedule that fires every period milliseconds from startTime and stops
 * offering occurrences as the end time nears. The constructor checks the window and the period.
 * parse builds an instance from a comma-separated string of three numbers. hasNextOccurrence and
 * computeNextTime are what the scheduler queries after each firing. Instances are immutable, and
 * equals and hashCode both cover the id, the start, the end, the period and the wakeup flag.
 */
package net.quaritor.mobicontrol.schedule;

import java.util.Date;

import net.quaritor.mobicontrol.util.DateUtils;
import net.quaritor.mobicontrol.util.Preconditions;

import org.jetbrains.annotations.Nullable;

/**
 * Interval schedule
 */
public class IntervalSchedule implements Schedule {

    private static final int MODE_NONE = 0;
    private static final int MODE_ONCE = 1;
    private static final int MODE_REPEAT = 2;
    private static final int MODE_CUSTOM = 3;

    private final String id;
    private final long startTime;
    private final long endTime;
    private final boolean wakeupEnabled;
    private final long period;

    public IntervalSchedule(String id, long startTime, long endTime, long period, boolean wakeupEnabled) {

        Preconditions.checkNotEmpty(id, "id parameter can't be null or empty.");
        // Rejects an empty or inverted window; a start equal to the end also fails.
        Preconditions.checkArgument(startTime < endTime, "start (" + startTime + ") date should be less than end (" + endTime + ") date.");
        // A positive period is required because computeNextTime divides by it.
        Preconditions.checkArgument(period > 0, "period should be a positive value");
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.wakeupEnabled = wakeupEnabled;
        this.period = period;
    }

    /**
     * Returns null when the string does not split into exactly three comma-separated tokens; a
     * non-numeric token makes Long.parseLong throw NumberFormatException instead. The start and
     * end go through DateUtils.toMillis and the period through DateUtils.toPeriodMillis, and a
     * parsed schedule always has wakeup enabled.
     */
    @Nullable
    public static Schedule parse(final String id, final String scheduleString) {

        Preconditions.checkNotEmpty(id, "scheduleId parameter can't be null or empty.");
        Preconditions.checkNotEmpty(scheduleString, "scheduleString parameter can't be null or empty.");

        Schedule schedule = null;
        String[] tokens = scheduleString.split(",");
        if (tokens.length == 3) {

            String startDateString = tokens[0];
            String endDateString = tokens[1];
            String periodString = tokens[2];

            long dateStart = DateUtils.toMillis(Long.parseLong(startDateString));
            long dateEnd = DateUtils.toMillis(Long.parseLong(endDateString));
            long periodMillis = DateUtils.toPeriodMillis(Long.parseLong(periodString));

            schedule = new IntervalSchedule(id, dateStart, dateEnd, periodMillis, true);
        }
        return schedule;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isWakeupEnabled() {
        return wakeupEnabled;
    }

    @Override
    public boolean hasNextOccurrence(long currentTime) {
        // True only if one more full period after currentTime still lands strictly before the end.
        // E.g. end 10000 and period 3000: at 6000 the sum is 9000 < 10000, so true; at 7000 the
        // sum is 10000, so false.
        return currentTime + period < endTime;
    }

    @Override
    public long computeNextTime(long currentTime) {
        long nextAlarmTime;
        // Before the start, the first occurrence is startTime itself; otherwise the result is the
        // next period boundary strictly after currentTime. E.g. start 1000, period 500, current
        // 2200: duration 1200, multiplier 1200/500+1 = 3, next 1000+1500 = 2500. At exactly 2000
        // the result is also 2500, not 2000.
        long duration = currentTime - startTime;
        if (duration < 0) {
            nextAlarmTime = startTime;
        } else {
            long multiplier = (duration / period) + 1;
            nextAlarmTime = startTime + (multiplier * period);
        }

        return nextAlarmTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getPeriod() {
        return period;
    }

    @Override
    public String toString() {
        String startDate = DateUtils.formatDate(new Date(startTime));
        String endDate = DateUtils.formatDate(new Date(endTime));

        return "IntervalSchedule{" +
                "id='" + id + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", period=" + period +
                ", shouldWakeupFlag=" + wakeupEnabled +
                '}';
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IntervalSchedule that = (IntervalSchedule) o;

        if (endTime != that.endTime) return false;
        if (period != that.period) return false;
        if (wakeupEnabled != that.wakeupEnabled) return false;
        if (startTime != that.startTime) return false;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        int result = (id != null ? id.hashCode() : 0);
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + (int) (period ^ (period >>> 32));
        result = 31 * result + (wakeupEnabled ? 1 : 0);
        return result;
    }
}
