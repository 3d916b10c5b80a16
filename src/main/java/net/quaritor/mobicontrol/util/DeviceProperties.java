/*
 * Returns the manufacturer string from android.os.Build, read on each call.
 */
package net.quaritor.mobicontrol.util;

import android.os.Build;

/**
 * The device's build properties.
 */
public final class DeviceProperties {
    private DeviceProperties() {
    }

    public static String manufacturer() {
        return Build.MANUFACTURER;
    }
}
