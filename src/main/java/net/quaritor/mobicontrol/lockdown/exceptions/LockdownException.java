package net.quaritor.mobicontrol.lockdown.exceptions;

/**
 * A failure of lockdown (kiosk) work.
 */
public class LockdownException extends Exception {
    public LockdownException(final String message) {
        super(message);
    }
}
