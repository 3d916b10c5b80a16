package net.quaritor.mobicontrol.schedule;

/**
 * Listener notified when a schedule fires or is removed.
 */
public interface ScheduleListener {

    /**
     * Called each time the schedule fires. onRemove is called when the schedule is cancelled.
     */
    void onSchedule();

    void onRemove();
}
