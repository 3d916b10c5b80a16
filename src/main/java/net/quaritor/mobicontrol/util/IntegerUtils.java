/*
 * Parses decimal text with surrounding spaces trimmed; Ints.tryParse gives null for non-numbers
 * and for values outside the int range, so "99999999999" comes back absent.
 */
package net.quaritor.mobicontrol.util;

import com.google.common.base.Optional;
import com.google.common.primitives.Ints;

/**
 * Integer helpers.
 */
public final class IntegerUtils {
    private IntegerUtils() { }

    /**
     * The decimal number of the text; absent for null or text that is no number.
     */
    public static Optional<Integer> tryParse(final String text) {
        return text == null ? Optional.<Integer>absent() : Optional.fromNullable(Ints.tryParse(text.trim()));
    }
}
