/*
 * Two-valued result of ScriptCommand.execute; ScriptExecutor also returns FAILURE for unknown
 * commands.
 */
package net.quaritor.mobicontrol.script;

/**
 * The outcome of a script command.
 */
public enum CommandResult {
    SUCCESS,
    FAILURE
}
