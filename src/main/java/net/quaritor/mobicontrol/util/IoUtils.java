/*
 * Closes a stream if there is one and drops any IOException from close, so the call itself never
 * throws a checked exception.
 */
package net.quaritor.mobicontrol.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IoUtils {
    private IoUtils() { }

    /**
     * Closes the stream, if any, ignoring a failure to close.
     */
    public static void closeQuietly(final Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // nothing left to do with a stream that does not close
            }
        }
    }
}
