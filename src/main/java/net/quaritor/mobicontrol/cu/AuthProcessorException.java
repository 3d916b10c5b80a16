/*
 * Checked exception that carries a message and the failed step's underlying cause.
 */
package net.quaritor.mobicontrol.cu;

/**
 * An auth policy could not be applied or wiped.
 */
public class AuthProcessorException extends Exception {
    public AuthProcessorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
