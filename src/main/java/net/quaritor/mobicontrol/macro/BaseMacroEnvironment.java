/*
 * Builds the map of base variables afresh on each call, from the external storage path and the
 * app's files directory, and expands paths against it through MacroResolver. Because the map is
 * built through getExternalStorageDir, a subclass that overrides it changes what %sdcard% expands
 * to.
 */
package net.quaritor.mobicontrol.macro;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent's base environment: the variables every path may use (%sdcard%, %appdata%) and the
 * external storage they point at.
 */
public class BaseMacroEnvironment {
    private final Context context;

    public BaseMacroEnvironment(final Context context) {
        this.context = context;
    }

    public File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    public String getExternalStoragePath() {
        return getExternalStorageDir().getPath();
    }

    /**
     * Expands the base variables (not those a subclass adds to the environment) in a path.
     */
    public String getRealPath(final String shortcut) {
        // Example: "%SDCARD%/logs" becomes the external storage path followed by "/logs", since
        // names match in any case.
        return MacroResolver.resolve(shortcut, getBaseVariables());
    }

    public Map<String, String> getEnvironment() {
        // Returns a new map on each call, so a caller may change it without affecting other
        // callers.
        return getBaseVariables();
    }

    private Map<String, String> getBaseVariables() {
        final Map<String, String> environment = new HashMap<>();
        environment.put("sdcard", getExternalStoragePath());
        environment.put("appdata", context.getFilesDir().getPath());
        return environment;
    }
}
