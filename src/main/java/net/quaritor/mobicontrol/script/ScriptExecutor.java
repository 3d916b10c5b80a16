/*
 * Dispatches one script line to a command looked up in one of two Guice-injected name maps: the
 * plain command map, or the map named FeatureModule.APPLY_COMMANDS for apply lines. A fresh
 * instance is taken from the Provider on every call, and only the words after the name reach the
 * command.
 */
package net.quaritor.mobicontrol.script;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Arrays;
import java.util.Map;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.module.FeatureModule;

/**
 * Runs one script line from the server: its first word names the bound command, the other words
 * are the command's arguments. An "apply NAME ..." line runs the apply handler bound under NAME.
 */
public class ScriptExecutor {
    static final String APPLY = "apply";

    private final Map<String, Provider<ScriptCommand>> commands;
    private final Map<String, Provider<ScriptCommand>> applyCommands;
    private final Logger logger;

    @Inject
    public ScriptExecutor(final Map<String, Provider<ScriptCommand>> commands,
                          @Named(FeatureModule.APPLY_COMMANDS) final Map<String, Provider<ScriptCommand>> applyCommands,
                          final Logger logger) {
        this.commands = commands;
        this.applyCommands = applyCommands;
        this.logger = logger;
    }

    /**
     * An empty line, an unknown command or a command that throws fails.
     */
    public CommandResult execute(final String line) {
        // Trimming first keeps leading whitespace from producing an empty first word; "  apply
        // wifi on" gives [apply, wifi, on], so the apply map is searched for "wifi" with args
        // [on].
        final String[] words = line.trim().split("\\s+");
        // A lone "apply" has no second word, so it is looked up as a plain command named "apply".
        final int nameIndex = APPLY.equals(words[0]) && words.length > 1 ? 1 : 0;
        final Provider<ScriptCommand> command = (nameIndex == 1 ? applyCommands : commands).get(words[nameIndex]);
        if (command == null) {
            logger.warn("[ScriptExecutor][execute] unknown command '%s'", words[nameIndex]);
            return CommandResult.FAILURE;
        }
        try {
            // Only CommandExecutionException is mapped to FAILURE here; other exceptions propagate
            // to the caller.
            return command.get().execute(Arrays.copyOfRange(words, nameIndex + 1, words.length));
        } catch (CommandExecutionException e) {
            logger.error(e, "[ScriptExecutor][execute] '%s' failed", line);
            return CommandResult.FAILURE;
        }
    }
}
