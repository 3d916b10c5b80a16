package net.quaritor.mobicontrol.messagebus;

public class ReceiverException extends Exception {
    public ReceiverException(final String message) {
        super(message);
    }

    public ReceiverException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
