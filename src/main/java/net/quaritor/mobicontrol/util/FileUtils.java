/*
 * String cleanup for real and mount paths, and a helper that reads a whole stream as UTF-8 text
 * and closes it.
 */
package net.quaritor.mobicontrol.util;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Path and file helpers.
 */
public final class FileUtils {
    private static final char SEPARATOR = '/';

    private FileUtils() {
    }

    /**
     * Turns backslashes into slashes and collapses repeated slashes: "a\\b//c" becomes "a/b/c".
     */
    public static String normalizeRealPath(final String path) {
        // Leading double backslashes collapse too: \\srv\share becomes /srv/share.
        return path.replace('\\', SEPARATOR).replaceAll("/{2,}", "/");
    }

    /**
     * A normalized path without a trailing slash (the root stays "/").
     */
    public static String normalizeMountPath(final String path) {
        final String normalized = normalizeRealPath(path);
        // After collapsing only one trailing slash can remain: "/mnt/sd/" gives "/mnt/sd", while
        // "/" and "//" both give "/".
        return normalized.length() > 1 && normalized.charAt(normalized.length() - 1) == SEPARATOR
                ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * Reads the stream whole as UTF-8 text, and closes it.
     */
    public static String readToString(final InputStream stream) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = stream) {
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }
}
