/*
 * ScriptExecutor passes only the words after the command name, or after "apply NAME".
 */
package net.quaritor.mobicontrol.script;

/**
 * A command of the server's script language, bound by its name; args are the line's other words.
 */
public interface ScriptCommand {
    CommandResult execute(String[] args) throws CommandExecutionException;
}
