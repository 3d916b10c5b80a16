/*
 * Queues each task as a Runnable on a Handler bound to the main Looper, so execute returns at once
 * and tasks run in posting order on the main thread.
 */
package net.quaritor.mobicontrol.pipeline;

import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Runs tasks one after another on the main thread; a failing task is logged.
 */
@Singleton
public class ExecutionPipeline {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Logger logger;

    @Inject
    public ExecutionPipeline(final Logger logger) {
        this.logger = logger;
    }

    public void execute(final PipelineTask<?, ?> task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // executeInternal is protected, and the pipeline can call it because it shares
                    // the task's package; only Exception is caught, so an Error still propagates.
                    task.executeInternal();
                } catch (Exception e) {
                    logger.error(e, "[ExecutionPipeline][execute] task failed");
                }
            }
        });
    }
}
