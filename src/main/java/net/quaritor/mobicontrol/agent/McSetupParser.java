/*
 * Turns mcsetup text into IniSettings line by line, keeping the current section in a local
 * variable that prefixes later keys. The path overload reads the whole file into a string and
 * hands it to the text overload with no stream.
 */
package net.quaritor.mobicontrol.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.quaritor.mobicontrol.util.FileUtils;
import net.quaritor.mobicontrol.util.IniSettings;
import net.quaritor.mobicontrol.util.IoUtils;

/**
 * Reads the INI text of an mcsetup file: "[Section]" lines open a section, "key=value" lines
 * give its values (stored under "Section.key"); blank lines and lines starting with ';' or '#'
 * are skipped.
 */
public final class McSetupParser {
    private McSetupParser() { }

    /**
     * Parses the mcsetup file at the path.
     */
    public static IniSettings parse(final String path) throws IOException {
        return parse(FileUtils.readToString(new FileInputStream(new File(path))), null);
    }

    /**
     * Parses the text read from the stream, and closes the stream.
     */
    public static IniSettings parse(final String text, final InputStream stream) throws IOException {
        // The stream is closed before parsing and never read here; the text must already hold
        // everything.
        IoUtils.closeQuietly(stream);
        final IniSettings settings = new IniSettings();
        String section = "";
        for (final String rawLine : text.split("\\r?\\n")) {
            final String line = rawLine.trim();
            final int equals = line.indexOf('=');
            // Blank and comment checks run first, so ';a=b' is skipped even though it contains
            // '='.
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                continue;
            } else if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
            } else if (equals > 0) {
                final String key = line.substring(0, equals).trim();
                // Example: under '[Server]', the line 'Port = 80' stores 'Server.Port' with value
                // '80'.
                settings.put(section.isEmpty() ? key : section + '.' + key, line.substring(equals + 1).trim());
            } else {
                // Any other line, such as a bare word or '[' without ']', fails the whole parse,
                // and nothing parsed so far is returned.
                throw new IOException("Not an mcsetup line: " + line);
            }
        }
        return settings;
    }
}
