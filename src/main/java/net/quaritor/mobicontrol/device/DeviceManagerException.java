/*
 * Checked exception that carries the refused action's message and the platform's exception as its
 * cause.
 */
package net.quaritor.mobicontrol.device;

/**
 * The device refused an action.
 */
public class DeviceManagerException extends Exception {
    public DeviceManagerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
