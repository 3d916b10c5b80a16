/*
 * Checked failure of a ScriptCommand; ScriptExecutor logs it together with the line and returns
 * FAILURE.
 */
package net.quaritor.mobicontrol.script;

public class CommandExecutionException extends Exception {
    public CommandExecutionException(final String message) {
        super(message);
    }

    public CommandExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
