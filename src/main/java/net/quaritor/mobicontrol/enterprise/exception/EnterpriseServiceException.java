/*
 * Checked exception whose message names the alias involved and whose cause is the service's own
 * exception.
 */
package net.quaritor.mobicontrol.enterprise.exception;

/**
 * The device's enterprise service refused or failed a call.
 */
public class EnterpriseServiceException extends Exception {
    public EnterpriseServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
