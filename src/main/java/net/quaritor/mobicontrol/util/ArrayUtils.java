/*
 * Copies byte arrays; the copy shares no storage with the source, and null passes through.
 */
package net.quaritor.mobicontrol.util;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtils {
    private ArrayUtils() { }

    /**
     * A copy of the array; null stays null.
     */
    public static byte[] copyOf(final byte[] array) {
        return array == null ? null : Arrays.copyOf(array, array.length);
    }
}
