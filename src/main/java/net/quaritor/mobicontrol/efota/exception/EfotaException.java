/*
 * Checked exception that holds only a message, with no cause kept.
 */
package net.quaritor.mobicontrol.efota.exception;

/**
 * An E-FOTA request was refused, by the agent's state or by the device.
 */
public class EfotaException extends Exception {
    public EfotaException(final String message) {
        super(message);
    }
}
