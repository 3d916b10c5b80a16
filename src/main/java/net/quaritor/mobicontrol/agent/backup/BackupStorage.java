/*
 * Keeps copied setting values in memory, keyed by each key's string form in insertion order. save
 * and restore move single values between SecureStorage and the map, and the list methods repeat
 * them over indexed keys; nothing here writes the map anywhere.
 */
package net.quaritor.mobicontrol.agent.backup;

import com.google.common.base.Optional;

import java.util.LinkedHashMap;
import java.util.Map;

import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.settings.SettingValue;

/**
 * A backup of agent settings, by setting key; the caller keeps it where backups go.
 */
public class BackupStorage {
    private final Map<String, String> values = new LinkedHashMap<>();

    /**
     * Copies the stored value of the key into the backup, when there is one.
     */
    public void save(final SecureStorage storage, final SettingKey key) {
        // A key with no string value is not recorded, so a later restore returns false for it and
        // leaves the storage as it is.
        final Optional<String> value = storage.getValue(key).getString();
        if (value.isPresent()) {
            values.put(key.toString(), value.get());
        }
    }

    /**
     * Writes the backed-up value of the key to the storage; false when the backup has none.
     */
    public boolean restore(final SecureStorage storage, final SettingKey key) {
        final String value = values.get(key.toString());
        if (value != null) {
            storage.setValue(key, SettingValue.of(value));
        }
        // The boolean result is what ends restoreList's loop.
        return value != null;
    }

    /**
     * Copies the indexed list base0, base1, ... up to the first missing entry.
     */
    public void saveList(final SecureStorage storage, final SettingKey base) {
        // Example: with base0 and base1 stored but not base2, entries 0 and 1 are copied and the
        // loop stops; because a gap ends the list, a base3 would not be reached.
        for (int i = 0; storage.getValue(base.withIndex(i)).getString().isPresent(); i++) {
            save(storage, base.withIndex(i));
        }
    }

    /**
     * Writes the backed-up indexed list base0, base1, ... to the storage.
     */
    public void restoreList(final SecureStorage storage, final SettingKey base) {
        // Stops at the first index the backup lacks, so a list saved with two entries writes base0
        // and base1 only.
        for (int i = 0; restore(storage, base.withIndex(i)); i++) {
            // each entry is written by restore
        }
    }

    @Override
    public String toString() {
        return "BackupStorage" + values;
    }
}
