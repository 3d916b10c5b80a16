/*
 * One check, notNull, which throws IllegalArgumentException with the given message, unlike the
 * NullPointerException of Preconditions.checkNotNull.
 */
package net.quaritor.mobicontrol.util;

/**
 * State assertions that throw when broken.
 */
public final class Assert {
    private Assert() { }

    public static void notNull(final Object value, final String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
