/*
 * Ends the process with status 0, either at once or through a task the TaskScheduler runs after
 * the given delay in milliseconds. The delayed task calls exit, so an override of exit applies to
 * both paths.
 */
package net.quaritor.mobicontrol.agent;

import com.google.inject.Inject;

import net.quaritor.scheduler.TaskScheduler;

import org.jetbrains.annotations.NotNull;

public class AppExitHandler {

    private final TaskScheduler scheduler;

    @Inject
    public AppExitHandler(@NotNull final TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void exit() {
        System.exit(0);
    }

    public void exitAfterDelay(long delayMs) {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                exit();
            }
        }, delayMs);
    }
}
