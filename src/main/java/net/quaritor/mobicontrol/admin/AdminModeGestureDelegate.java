/*
 * Recognises a swipe-in, hold and swipe-back gesture and asks AdminModeDirector to open the admin
 * password prompt when it completes. On touch down, initGestureValidation builds a horizontal band
 * around the starting height and a waiting box inside it. handleMoveEvent advances the state
 * ENTERING, WAITING, RETURNING, and drops the gesture once the finger leaves the band.
 * handleUpEvent then checks the state, the hold time and the lift position. All three handlers
 * share the mutable fields, and only the down handler resets them, so each gesture must begin with
 * initGestureValidation.
 */
package net.quaritor.mobicontrol.admin;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.lockdown.kiosk.region.TouchRegion;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.schedule.Clock;

/**
 * Handles touch gestures to determine whether or not to prompt user for admin password or not
 */
public class AdminModeGestureDelegate {

    private final AdminModeGesturePresetProvider adminModeGesturePresetProvider;
    private final Clock timeProvider;
    private final Logger logger;
    private final AdminModeDirector adminModeDirector;
    private boolean isInboundGesture;
    private TouchRegion travelBox;
    private TouchRegion waitingBox;
    private boolean didWaitRequiredTime;
    private TravelState travelState;
    private long timeEnteredWaitingBox;
    private int returnZoneLengthPx;

    @Inject
    AdminModeGestureDelegate(final AdminModeDirector adminModeDirector,
                             final AdminModeGesturePresetProvider adminModeGesturePresetProvider,
                             final Clock timeProvider,
                             final Logger logger) {

        super();
        this.adminModeDirector = adminModeDirector;
        this.adminModeGesturePresetProvider = adminModeGesturePresetProvider;
        this.timeProvider = timeProvider;
        this.logger = logger;
    }

    void initGestureValidation(final int x, final int y, final int displayWidthPx, final float density){
        logger.info("[AdminModeGestureDelegate][initGestureValidation] rawX:%s | rawY: %s", x, y);
        isInboundGesture = true;
        didWaitRequiredTime = false;
        travelState = TravelState.ENTERING;
        // Worked example with density 2.0 and a 1080 px display: half height 140 px, band right
        // edge 972, waiting box x from 324 to 972, return zone below x 162. Both boxes span y-140
        // to y+140 around the touch.
        final int travelBoxHalfHeightPx = (int) (adminModeGesturePresetProvider.getTravelBoxHalfHeightDp() * density);
        // Integer.MIN_VALUE is given as the band's first (left) bound, so in practice only the
        // top, bottom and right edges can end the gesture.
        travelBox = new TouchRegion(
                Integer.MIN_VALUE,
                y - travelBoxHalfHeightPx,
                (int) (displayWidthPx * adminModeGesturePresetProvider.getTravelBoxRightPercentage()),
                y + travelBoxHalfHeightPx);
        // The waiting box shares the band's vertical bounds and right edge, so it sits entirely
        // inside the band.
        waitingBox = new TouchRegion(
                (int) (displayWidthPx * adminModeGesturePresetProvider.getWaitingBoxLeftPercentage()),
                y - travelBoxHalfHeightPx,
                (int) (displayWidthPx * adminModeGesturePresetProvider.getWaitingBoxRightPercentage()),
                travelBoxHalfHeightPx + y);
        returnZoneLengthPx = (int) (displayWidthPx * adminModeGesturePresetProvider.getReturnZoneLengthPercentage());
        logger.info("[AdminModeGestureDelegate][initGestureValidation] travelBox: %s | waitingBox: %s | returnZoneLengthPx: %s", travelBox, waitingBox, returnZoneLengthPx);
    }

    void handleMoveEvent(final int x, final int y) {
        if(isInboundGesture) {
            // The band check runs first. Once the finger leaves the band, isInboundGesture stays
            // false until the next down event, so later moves do nothing.
            if(!travelBox.contains(x, y)) {
                logger.info("[AdminModeGestureDelegate][handleMoveEvent] went out of bound - rawX:%s | rawY: %s", x, y);
                isInboundGesture = false;
            } else if (travelState == TravelState.ENTERING && waitingBox.contains(x, y)) {
                logger.info("[AdminModeGestureDelegate][handleMoveEvent] entering waiting zone - rawX:%s | rawY: %s", x, y);
                travelState = TravelState.WAITING;
                timeEnteredWaitingBox = timeProvider.currentTimeMillis();
            } else if (travelState == TravelState.WAITING && !waitingBox.contains(x, y)) {
                travelState = TravelState.RETURNING;
                // The hold time is measured only when the finger leaves the waiting box, and it
                // must be strictly longer than the preset 2000 ms. For example, entering at t=1000
                // and leaving at t=3500 passes. RETURNING is set even when the hold is too short,
                // so the box cannot be re-entered to retry within the same gesture.
                if ((timeProvider.currentTimeMillis() - timeEnteredWaitingBox) > adminModeGesturePresetProvider.getWaitingTimeMillis()) {
                    didWaitRequiredTime = true;
                }
                logger.info("[AdminModeGestureDelegate][handleMoveEvent] exiting waiting zone - didWaitRequiredTime: %s | rawX:%s | rawY: %s", didWaitRequiredTime, x, y);
            }
        }
    }

    void handleUpEvent(final int x, final int y) {
        logger.info("[AdminModeGestureDelegate][handleUpEvent] rawX:%s | rawY: %s", x, y);
        if(travelState == TravelState.RETURNING && isInboundGesture && didWaitRequiredTime) {
            // The lift point must be left of the return zone edge, for example x below 162 on a
            // 1080 px display.
            if (x < returnZoneLengthPx) {
                logger.info("[AdminModeGestureDelegate][handleUpEvent] SUCCESS: Valid gesture!");
                adminModeDirector.attemptAdminMode();
            } else {
                logger.info("[AdminModeGestureDelegate][handleUpEvent] FAILED: Gesture did not return to correct place");
            }
        } else {
            logger.info("[AdminModeGestureDelegate][handleUpEvent] FAILED: at least one of the prerequisites are not met. travelState: %s | isInboundGesture: %s | didWaitRequiredTime : %s",
                    travelState, isInboundGesture, didWaitRequiredTime);
        }

    }

    enum TravelState {
        ENTERING, WAITING, RETURNING
    }
}
