/*
 * Base of the named values the resolver substitutes; subclasses compute getValue, and the resolver
 * leaves a reference untouched when its macro is unavailable.
 */
package net.quaritor.mobicontrol.macro;

import com.google.common.base.Strings;

/**
 * A named value that paths and the environment may refer to as %name%.
 */
public abstract class Macro {
    private final String name;

    protected Macro(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract String getValue();

    /**
     * A macro is available when it has a value.
     */
    public boolean isAvailable() {
        // Calls getValue again on each check; null and "" both count as unavailable.
        return !Strings.isNullOrEmpty(getValue());
    }
}
