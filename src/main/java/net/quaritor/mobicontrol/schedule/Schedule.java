/*
 * Implementations receive the current time from the caller rather than reading a clock themselves.
 */
package net.quaritor.mobicontrol.schedule;

/**
 * When a scheduled job runs: ScheduleManager asks for the next time after each run.
 */
public interface Schedule {
    String getId();

    boolean isWakeupEnabled();

    boolean hasNextOccurrence(long currentTime);

    long computeNextTime(long currentTime);
}
