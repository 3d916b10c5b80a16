/*
 * Forwards the raw screen coordinates of down, move and up touches to AdminModeGestureDelegate. On
 * down it also passes the display width and density, so the delegate can size its regions. Every
 * branch still returns RelativeLayout's own onTouchEvent result, so the gesture tracking never
 * decides whether the event is consumed.
 */
package net.quaritor.mobicontrol.admin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * View that directs touch motion events to the appropriate delegate method
 */
public class AdminModeGestureView extends RelativeLayout {

    private final AdminModeGestureDelegate adminModeGestureDelegate;
    private final WindowManager windowManager;
    private final Logger logger;

    public AdminModeGestureView(Context context) {
        // This constructor leaves the delegate and logger null, so onTouchEvent skips gesture
        // handling and only logs a warning.
        this(context, null, null);
        Log.w("soti", "[AdminModeGestureView] Constructor that should not be called");
    }

    public AdminModeGestureView(final Context context, final AdminModeGestureDelegate adminModeGestureDelegate, final Logger logger) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.adminModeGestureDelegate = adminModeGestureDelegate;
        this.logger = logger;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean result;
        if (adminModeGestureDelegate != null && logger != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    final DisplayMetrics metrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    // Raw coordinates are in screen pixels, matching the width-based fractions the
                    // delegate uses. The width comes from the default display and the density from
                    // this view's resources.
                    adminModeGestureDelegate.initGestureValidation((int) event.getRawX(), (int) event.getRawY(), metrics.widthPixels, getResources().getDisplayMetrics().density);
                    break;
                case MotionEvent.ACTION_MOVE:
                    adminModeGestureDelegate.handleMoveEvent((int) event.getRawX(), (int) event.getRawY());
                    break;
                case MotionEvent.ACTION_UP:
                    adminModeGestureDelegate.handleUpEvent((int) event.getRawX(), (int) event.getRawY());
                    break;
                default:
                    // Events such as ACTION_CANCEL land here, and the delegate's state is left as
                    // it was until the next down.
                    logger.info("[AdminModeGestureView][onTouchEvent] unknown MotionEvent: %s", event.toString());
                    break;
            }
            result = super.onTouchEvent(event);
        } else {
            Log.w("soti", "[AdminModeGestureView][onTouchEvent] Did you create with wrong constructor?");
            result = super.onTouchEvent(event);
        }
        return result;
    }
}
