/*
 * An ordered list of key and value pairs that allows repeated keys; the adders return the list for
 * chaining, numbers are stored as decimal text, and lookup scans from the front.
 */
package net.quaritor.mobicontrol.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of named values, as items travel between the agent and the server.
 */
public class KeyValueList {
    private final List<String[]> entries = new ArrayList<>();

    public KeyValueList addString(final String key, final String value) {
        entries.add(new String[] {key, value});
        return this;
    }

    public KeyValueList addInt(final String key, final int value) {
        return addString(key, String.valueOf(value));
    }

    /**
     * The first value stored under the key, or null.
     */
    public String getString(final String key) {
        for (final String[] entry : entries) {
            // With a key added twice, the earlier value wins.
            if (entry[0].equals(key)) {
                return entry[1];
            }
        }
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder();
        for (final String[] entry : entries) {
            // Pairs print in insertion order, as "a=1, b=2", with no escaping.
            text.append(text.length() > 0 ? ", " : "").append(entry[0]).append('=').append(entry[1]);
        }
        return text.toString();
    }
}
