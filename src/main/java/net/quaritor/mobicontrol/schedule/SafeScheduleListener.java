package net.quaritor.mobicontrol.schedule;

import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Safe schedule listener.
 * <p/>
 * Adaptor implementation to avoid exceptions during internal invocation of some code which should be safe.
 */
class SafeScheduleListener implements ScheduleListener {

    private final ScheduleListener listener;
    private final Logger logger;

    SafeScheduleListener(@NotNull ScheduleListener listener, @NotNull Logger logger) {
        this.listener = listener;
        this.logger = logger;
    }

    /**
     * Only RuntimeException is logged and swallowed, so a failing listener cannot break the alarm
     * receiver or an executor thread. Errors still propagate.
     */
    @Override
    public void onSchedule() {
        try {
            listener.onSchedule();
        } catch (RuntimeException e) {
            logger.error("[SafeScheduleListener][run] - failed", e);
        }
    }

    @Override
    public void onRemove() {
        try {
            listener.onRemove();
        } catch (RuntimeException e) {
            logger.error("[SafeScheduleListener][run] - failed", e);
        }
    }
}
