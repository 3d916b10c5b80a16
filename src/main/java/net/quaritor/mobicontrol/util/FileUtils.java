package net.quaritor.mobicontrol.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File and stream helpers.
 */
public final class FileUtils {
    private FileUtils() { }

    /**
     * Reads the stream to its end as UTF-8 text, and closes it.
     */
    public static String readToString(final InputStream stream) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            IoUtils.closeQuietly(stream);
        }
    }
}
