/*
 * Supplies fixed geometry and timing to AdminModeGestureDelegate. Percentages are fractions of
 * display width in pixels. The half height is in dp and is multiplied by screen density. The hold
 * time is two seconds expressed in milliseconds.
 */
package net.quaritor.mobicontrol.admin;

import java.util.concurrent.TimeUnit;

/**
 * Provides fixed/preset values for gesture handling
 */
class AdminModeGesturePresetProvider {
    /**
     * Measured from the left screen edge. A lift with x below this fraction of the width counts as
     * a completed return.
     */
    private static final double RETURN_ZONE_LENGTH_PERCENTAGE = 0.15;
    private static final long WAITING_TIME_MILLIS = TimeUnit.SECONDS.toMillis(2);
    private static final double TRAVEL_BOX_HALF_HEIGHT_DP = 70;
    private static final double TRAVEL_BOX_RIGHT_PERCENTAGE = 0.90;
    private static final double WAITING_BOX_LEFT_PERCENTAGE = 0.30;
    private static final double WAITING_BOX_RIGHT_PERCENTAGE = 0.90;

    long getWaitingTimeMillis() {
        return WAITING_TIME_MILLIS;
    }

    double getTravelBoxHalfHeightDp() {
        return TRAVEL_BOX_HALF_HEIGHT_DP;
    }

    double getTravelBoxRightPercentage() {
        return TRAVEL_BOX_RIGHT_PERCENTAGE;
    }

    double getWaitingBoxLeftPercentage() {
        return WAITING_BOX_LEFT_PERCENTAGE;
    }

    double getWaitingBoxRightPercentage() {
        return WAITING_BOX_RIGHT_PERCENTAGE;
    }

    double getReturnZoneLengthPercentage() {
        return RETURN_ZONE_LENGTH_PERCENTAGE;
    }
}
