/*
 * Environment that adds macros on top of the base environment. Real paths from the base class have
 * their macros expanded by MacroResolver against all injected macros and are then normalized. The
 * environment map merges the base entries with each macro's name and value.
 */
package net.quaritor.mobicontrol.macro;

import android.content.Context;

import com.google.inject.Inject;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.FileUtils;

public class MacroAndroidEnvironment extends BaseMacroEnvironment {

    private final Map<String, Macro> macros;
    private final Logger logger;

    @Inject
    public MacroAndroidEnvironment(final Context context, @Macros final Map<String, Macro> macros, final Logger logger) {
        super(context);
        this.macros = macros;
        this.logger = logger;
    }

    private String expandMacros(final String string) {
        return MacroResolver.resolve(string, macros.values(), logger);
    }

    @Override
    public String getRealPath(final String shortcut) {
        final String realPathEnv = super.getRealPath(shortcut);
        // Macros are expanded in the base result before normalization; the debug log records the
        // shortcut and the final path.
        final String realPath = FileUtils.normalizeRealPath(expandMacros(realPathEnv));
        logger.debug("[MacroAndroidEnvironment][getRealPath] %s => %s", shortcut, realPath);
        return realPath;
    }

    @Override
    public Map<String, String> getEnvironment() {
        // Includes every macro whether available or not, so an unavailable one appears with its
        // fallback value, such as INTERNAL_SDCARD_NOT_FOUND.
        return buildEnvironment(false);
    }

    public Map<String, String> buildEnvironment(final boolean resolvedMacrosOnly) {
        final Map<String, String> map = new ConcurrentHashMap<String, String>();
        map.putAll(super.getEnvironment());

        // Macro entries are written after the base entries, so a macro with the same name replaces
        // the base value; with resolvedMacrosOnly, macros whose isAvailable is false are left out.
        for (Macro macro : macros.values()) {
            if (resolvedMacrosOnly && !macro.isAvailable()) {
                continue;
            }

            map.put(macro.getName(), macro.getValue());
        }

        // Callers get a read-only view of the merged map.
        return Collections.unmodifiableMap(map);
    }
}
