/*
 * Checked exception, so callers must declare or handle it.
 */
package net.quaritor.mobicontrol.util;

/**
 * A command was given arguments it can't work with.
 */
public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(final String message) {
        super(message);
    }
}
