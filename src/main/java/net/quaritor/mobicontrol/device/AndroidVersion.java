/*
 * Maps each listed release to its SDK level, so callers compare Build.VERSION.SDK_INT with
 * getVersion() instead of raw numbers.
 */
package net.quaritor.mobicontrol.device;

import android.os.Build;

/**
 * Android releases the agent's features depend on, by their API level.
 */
public enum AndroidVersion {
    ICE_CREAM_SANDWICH(Build.VERSION_CODES.ICE_CREAM_SANDWICH);

    private final int version;

    AndroidVersion(final int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
