/*
 * Collects INI values in insertion order; putting a key again replaces its value but keeps its
 * first position, and asMap is a read-only view that also shows later puts.
 */
package net.quaritor.mobicontrol.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of an INI file by "Section.Key", in file order.
 */
public class IniSettings {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(final String key, final Object value) {
        values.put(key, value);
    }

    public int size() {
        return values.size();
    }

    public Map<String, Object> asMap() {
        return Collections.unmodifiableMap(values);
    }
}
