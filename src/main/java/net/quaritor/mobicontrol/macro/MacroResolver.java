/*
 * Substitutes %name% references by building one case-insensitive regex per name and replacing
 * every match in turn. One overload takes Macro objects and checks their availability; the other
 * takes a plain map from name to value.
 */
package net.quaritor.mobicontrol.macro;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Expands %name% references (any case) in a string.
 */
public final class MacroResolver {
    private static final char MARK = '%';

    private MacroResolver() {
    }

    /**
     * Expands each available macro; an unavailable one stays as written and is logged.
     */
    public static String resolve(final String text, final Collection<Macro> macros, final Logger logger) {
        String result = text;
        for (final Macro macro : macros) {
            final Pattern reference = referenceTo(macro.getName());
            // Because of this find check, macros that the text does not reference are never asked
            // for their availability or value, and the warning appears only for referenced ones.
            if (reference.matcher(result).find()) {
                if (macro.isAvailable()) {
                    // quoteReplacement makes $ and \ in values literal. Replacements run one after
                    // another, so a value that itself contains %other% may be expanded by a later
                    // entry, depending on iteration order.
                    result = reference.matcher(result).replaceAll(Matcher.quoteReplacement(macro.getValue()));
                } else {
                    logger.warn("[MacroResolver][resolve] macro %s is not available", macro.getName());
                }
            }
        }
        return result;
    }

    /**
     * Expands each named value.
     */
    public static String resolve(final String text, final Map<String, String> values) {
        String result = text;
        for (final Map.Entry<String, String> value : values.entrySet()) {
            result = referenceTo(value.getKey()).matcher(result).replaceAll(Matcher.quoteReplacement(value.getValue()));
        }
        return result;
    }

    private static Pattern referenceTo(final String name) {
        // A char plus a String concatenates, giving %, the quoted name, then %; the quoting makes
        // regex characters in names literal.
        return Pattern.compile(MARK + Pattern.quote(name) + MARK, Pattern.CASE_INSENSITIVE);
    }
}
