/*
 * Formats a message and writes it with one Log.println call under a single tag, adding a stack
 * trace when there is an error; each public method only picks the priority and passes through to
 * log.
 */
package net.quaritor.mobicontrol.logging;

import android.util.Log;

import javax.inject.Inject;

/**
 * The agent's log, written to android.util.Log. Messages are format strings; a Throwable may come
 * first or as the last argument.
 */
public class Logger {
    private static final String TAG = "mdmagent";

    @Inject
    public Logger() {
    }

    public void debug(final String format, final Object... args) {
        log(Log.DEBUG, null, format, args);
    }

    public void info(final String format, final Object... args) {
        log(Log.INFO, null, format, args);
    }

    public void warn(final String format, final Object... args) {
        log(Log.WARN, null, format, args);
    }

    public void error(final String format, final Object... args) {
        log(Log.ERROR, null, format, args);
    }

    public void error(final Throwable throwable, final String format, final Object... args) {
        log(Log.ERROR, throwable, format, args);
    }

    private void log(final int priority, final Throwable throwable, final String format, final Object... args) {
        Throwable error = throwable;
        // An explicit throwable wins; otherwise a trailing Throwable argument is used. It stays in
        // args, and String.format ignores arguments the format does not use, so warn("load %s
        // failed", name, e) gives "load <name> failed" followed by the trace.
        if (error == null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            error = (Throwable) args[args.length - 1];
        }
        // With no arguments the format is written as is, so a literal % in a plain message is
        // never parsed.
        String message = args.length == 0 ? format : String.format(format, args);
        if (error != null) {
            message += '\n' + Log.getStackTraceString(error);
        }
        Log.println(priority, TAG, message);
    }
}
