package net.quaritor.mobicontrol.script;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Arrays;
import java.util.Map;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Runs one script line from the server: its first word names the bound command, the other words
 * are the command's arguments.
 */
public class ScriptExecutor {
    private final Map<String, Provider<ScriptCommand>> commands;
    private final Logger logger;

    @Inject
    public ScriptExecutor(final Map<String, Provider<ScriptCommand>> commands, final Logger logger) {
        this.commands = commands;
        this.logger = logger;
    }

    /**
     * An empty line, an unknown command or a command that throws fails.
     */
    public CommandResult execute(final String line) {
        final String[] words = line.trim().split("\\s+");
        final Provider<ScriptCommand> command = commands.get(words[0]);
        if (command == null) {
            logger.warn("[ScriptExecutor][execute] unknown command '%s'", words[0]);
            return CommandResult.FAILURE;
        }
        try {
            return command.get().execute(Arrays.copyOfRange(words, 1, words.length));
        } catch (CommandExecutionException e) {
            logger.error(e, "[ScriptExecutor][execute] '%s' failed", line);
            return CommandResult.FAILURE;
        }
    }
}
