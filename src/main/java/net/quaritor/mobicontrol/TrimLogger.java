/*
 * Static helper that writes one info line per memory trim request, giving the component name and
 * the trim level received; it cannot be instantiated.
 */
package net.quaritor.mobicontrol;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Logs the memory trim requests a component gets.
 */
public final class TrimLogger {
    private static final Logger LOGGER = new Logger();

    private TrimLogger() { }

    public static void log(final int level, final String component) {
        LOGGER.info("[%s][onTrimMemory] level %d", component, level);
    }
}
