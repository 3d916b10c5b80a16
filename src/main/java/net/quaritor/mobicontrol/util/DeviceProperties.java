package net.quaritor.mobicontrol.util;

import android.os.Build;

/**
 * Properties the device's build tells.
 */
public final class DeviceProperties {
    private DeviceProperties() { }

    public static String manufacturer() {
        return Build.MANUFACTURER;
    }
}
