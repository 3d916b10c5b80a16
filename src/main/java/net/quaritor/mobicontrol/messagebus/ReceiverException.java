/*
 * Checked failure a receiver reports; the bus logs it together with the message.
 */
package net.quaritor.mobicontrol.messagebus;

public class ReceiverException extends Exception {
    public ReceiverException(final String message) {
        super(message);
    }
}
