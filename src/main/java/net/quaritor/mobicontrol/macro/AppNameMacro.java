/*
 * Macro named mc whose value is the app_name string resource, read from the injected context on
 * each request.
 */
package net.quaritor.mobicontrol.macro;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.core.R;

class AppNameMacro extends Macro {
    private final Context context;

    @Inject
    public AppNameMacro(final Context context) {
        super("mc");
        this.context = context;
    }

    @Override
    public String getValue() {
        return context.getString(R.string.app_name);
    }
}
