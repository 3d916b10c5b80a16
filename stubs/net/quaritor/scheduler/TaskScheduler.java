package net.quaritor.scheduler;

import android.os.Handler;
import android.os.Looper;

import com.google.inject.Singleton;

/**
 * Stand-in for the scheduler library (the maker's library, not served): runs tasks on the main
 * thread after a delay.
 */
@Singleton
public class TaskScheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void schedule(final Runnable task, final long delayMs) {
        handler.postDelayed(task, delayMs);
    }
}
