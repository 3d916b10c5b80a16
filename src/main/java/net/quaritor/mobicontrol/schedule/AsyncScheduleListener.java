/*
 * Wraps another schedule listener so that each callback is handed to the configured executor
 * instead of running on the caller's thread. The caller returns right away, and the executor
 * decides when and where the wrapped listener runs.
 */
package net.quaritor.mobicontrol.schedule;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Asynchronous schedule listener.
 * <p/>
 * It invokes specific listener asynchronously using configured executor.
 */
class AsyncScheduleListener implements ScheduleListener {

    private final ScheduleListener listener;
    private final Executor executor;

    public AsyncScheduleListener(@NotNull Executor executor, @NotNull ScheduleListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onSchedule() {
        // A fresh task is submitted for every call, so two notifications may overlap if the
        // executor runs tasks in parallel.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onSchedule();
            }
        });
    }

    @Override
    public void onRemove() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onRemove();
            }
        });
    }
}
