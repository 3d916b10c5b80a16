/*
 * Checked exception the auth classes throw when a passcode or policy call fails, optionally
 * carrying a cause such as a SecurityException.
 */
package net.quaritor.mobicontrol.auth;

/**
 * The device refused a password or password policy.
 */
public class PasswordPolicyException extends Exception {
    public PasswordPolicyException(final String message) {
        super(message);
    }

    public PasswordPolicyException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
