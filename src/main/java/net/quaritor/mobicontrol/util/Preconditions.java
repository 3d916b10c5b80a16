/*
 * Static argument checks: null references throw NullPointerException, while false conditions and
 * null or empty strings throw IllegalArgumentException; checkNotNull and checkNotEmpty return
 * their argument so they can be used inline.
 */
package net.quaritor.mobicontrol.util;

/**
 * Argument checks that throw on a violated rule.
 */
public final class Preconditions {
    private Preconditions() { }

    public static <T> T checkNotNull(final T reference) {
        return checkNotNull(reference, "value can't be null");
    }

    public static <T> T checkNotNull(final T reference, final String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static void checkArgument(final boolean expression, final String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static String checkNotEmpty(final String value, final String message) {
        // Null and "" both fail here, but " " passes.
        checkArgument(value != null && !value.isEmpty(), message);
        return value;
    }
}
