/*
 * Keeps the process in foreground mode with an ongoing notification for two independent reasons:
 * counted start requests, and a doze-exemption mode that also holds a partial wake lock. Intents
 * arrive through onStartCommand, and their action strings route them to four handlers that share
 * the counter, two running flags and one handler. Any start cancels a pending delayed shutdown. A
 * counted stop only schedules shutdown after 30 seconds, and only when no wake lock is held. A
 * doze stop releases the lock and shuts down at once if no counted requests remain.
 */
package net.quaritor.mobicontrol.foregroundservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import net.quaritor.mobicontrol.TrimLogger;
import net.quaritor.mobicontrol.core.R;

/**
 * This service allows system to keep the app process active even if it is in background.
 */
public class ForegroundService extends Service {
    /**
     * These four action strings must match the ones the controllers put on their intents; any
     * other non-empty action is only logged.
     */
    public static final String STARTFOREGROUND_ACTION = "net.quaritor.mobicontrol.foregroundservice.action.startforeground";
    public static final String STOPFOREGROUND_ACTION = "net.quaritor.mobicontrol.foregroundservice.action.stopforeground";
    public static final String STARTFOREGROUND_DOZEEXEMPTION_ACTION = "net.quaritor.mobicontrol.foregroundservice.action.startforeground_dozeexemption";
    public static final String STOPFOREGROUND_DOZEEXEMPTION_ACTION = "net.quaritor.mobicontrol.foregroundservice.action.stopforeground_dozeexemption";

    private static final String TAG = "mdmagent";
    private static final int FOREGROUND_NOTIFICATION_ID = 101;
    /**
     * Delay in milliseconds before serviceStopper runs after the last counted stop; a new start
     * within this window cancels it.
     */
    private static final int FOREGROUND_SERVICE_SHUTDOWN_TIMEOUT = 30000;
    private static final int ICON_SIZE = 128;

    private boolean isForegroundRunning;
    private boolean isWakeLockRunning;

    /**
     * Net number of STARTFOREGROUND_ACTION requests not yet matched by a stop. It is clamped back
     * to 0 if it drops below zero, and doze-exemption starts never change it.
     */
    private int foregroundServiceRequests;
    private PowerManager.WakeLock wakeLock;
    /**
     * Created with the looper of the thread that constructs the service, so the delayed stopper
     * runs on that same thread as the action handlers.
     */
    private final Handler handler = new Handler();
    /**
     * Clears the running flag before leaving foreground, so a later start builds a fresh
     * notification. stopForeground(true) removes the notification.
     */
    private final Runnable serviceStopper = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "[ForegroundService][serviceStopper] Service stopped");
            isForegroundRunning = false;
            stopForeground(true);
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, and this check
        // turns that case, or an empty action, into a no-op.
        if (intent != null && intent.getAction() != null && !intent.getAction().isEmpty()) {
            Log.d(TAG, "[ForegroundService][onStartCommand] Action " + intent.getAction() + ", isWakeLockRunning " + isWakeLockRunning + ", isForegroundRunning " + isForegroundRunning + ", req " + foregroundServiceRequests);

            switch (intent.getAction()) {
                case STARTFOREGROUND_ACTION:
                    processStartForegroundAction();
                    break;
                case STARTFOREGROUND_DOZEEXEMPTION_ACTION:
                    processStartForegroundWithDozeExceptionAction();
                    break;
                case STOPFOREGROUND_ACTION:
                    processStopForegroundAction();
                    break;
                case STOPFOREGROUND_DOZEEXEMPTION_ACTION:
                    processStopForegroundWithDozeExceptionAction();
                    break;
                default:
                    Log.d(TAG, "[ForegroundService][onStartCommand] Unknown action");
                    break;
            }
        }

        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTrimMemory(final int level) {
        TrimLogger.log(level, getClass().getSimpleName());
        super.onTrimMemory(level);
    }

    /**
     * Start ForegroundService mode for whole process
     */
    private void processStartForegroundAction() {
        foregroundServiceRequests++;
        // Passing null removes every pending callback, including a serviceStopper scheduled by an
        // earlier stop.
        handler.removeCallbacksAndMessages(null);

        if (!isForegroundRunning) {
            startForegroundService();
        }
    }

    /**
     * Start ForegroundService mainly for using Doze Exemption
     */
    private void processStartForegroundWithDozeExceptionAction() {
        handler.removeCallbacksAndMessages(null);

        // The flag keeps a repeated doze start from creating a second wake lock on top of the one
        // already held.
        if (!isWakeLockRunning) {
            acquireWakeLock();
        }

        if (!isForegroundRunning) {
            startForegroundService();
        }
    }

    /**
     * Stop ForegroundService mode for whole process with delay
     */
    private void processStopForegroundAction() {
        // Example: two starts bring the count to 2. The first stop brings it to 1 and does
        // nothing. The second brings it to 0 and schedules shutdown. A stray third stop would
        // reach -1 and be reset to 0.
        foregroundServiceRequests--;
        if (foregroundServiceRequests <= 0) {
            // While the wake lock is held, no shutdown is scheduled here; the later doze stop sees
            // a count of 0 and stops the service.
            if (isForegroundRunning && !isWakeLockRunning) {
                Log.d(TAG, "[ForegroundService][processStopForegroundAction] Foreground service stop with delay");
                stopServiceWithDelay();
            }
            foregroundServiceRequests = 0;
        }
    }

    /**
     * Stop ForegroundService mode
     */
    private void processStopForegroundWithDozeExceptionAction() {
        // Cleared even when no lock is held, so the next doze start always tries to acquire a new
        // one.
        isWakeLockRunning = false;
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.d(TAG, "[ForegroundService][processStopForegroundWithDozeExceptionAction] WakeLock released");
            wakeLock.release();
        }

        // Shutdown happens immediately here, not after the delay, and it also runs if foreground
        // mode was never started.
        if (foregroundServiceRequests == 0) {
            isForegroundRunning = false;
            Log.d(TAG, "[ForegroundService][processStopForegroundWithDozeExceptionAction] Service stopped");
            stopForeground(true);
            stopSelf();
        }
    }

    private void startForegroundService() {
        Log.d(TAG, "[ForegroundService][startForegroundService] Foreground mode started");
        isForegroundRunning = true;
        startForeground(FOREGROUND_NOTIFICATION_ID, createPermanentNotification());
    }

    private void acquireWakeLock() {
        isWakeLockRunning = true;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off. It is acquired
        // without a timeout, so only the doze stop releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DozeExemptionServiceWakeLock");

        if (wakeLock != null) {
            wakeLock.acquire();
            Log.d(TAG, "[ForegroundService][acquireWakeLock] WakeLock acquired");
        }
    }

    private void stopServiceWithDelay() {
        // Rescheduling replaces any earlier pending stop, so only one delayed shutdown is ever
        // queued.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(serviceStopper, FOREGROUND_SERVICE_SHUTDOWN_TIMEOUT);
    }

    /**
     * createPermanentNotification returns the notification
     * required for the foreground service to continuously run
     *
     * @return the notification object required for the foreground service
     */
    private Notification createPermanentNotification() {
        Intent notificationIntent = new Intent();
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and flags 0 are used. The intent names no component, only the new-task
        // and clear-task flags set above.
        PendingIntent pendingIntentMain = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Bitmap notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        return new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_foreground))
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(Bitmap.createScaledBitmap(notificationIcon, ICON_SIZE, ICON_SIZE, false))
                .setContentIntent(pendingIntentMain)
                .setOngoing(true)
                .build();
    }
}
