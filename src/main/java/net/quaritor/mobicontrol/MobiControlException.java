/*
 * Checked exception that carries only a message, with no cause attached.
 */
package net.quaritor.mobicontrol;

/**
 * A failure of the agent's own work.
 */
public class MobiControlException extends Exception {
    public MobiControlException(final String message) {
        super(message);
    }
}
