/*
 * Wraps the platform's system property lookup as an Optional.
 */
package net.quaritor.mobicontrol.util;

import android.os.SystemProperties;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

/**
 * Reads the device's system properties.
 */
public final class SystemPropertyReader {
    private SystemPropertyReader() {
    }

    /**
     * The property's value, absent when it is unset or empty.
     */
    public static Optional<String> read(final String key) {
        // SystemProperties.get returns an empty string for an unset key, so emptyToNull makes
        // unset and empty both absent.
        return Optional.fromNullable(Strings.emptyToNull(SystemProperties.get(key)));
    }
}
