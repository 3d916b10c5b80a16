/*
 * Keeps settings in one private SharedPreferences file, each under the text of its SettingKey,
 * "Section.Key"; deleteSection relies on that dotted form to find a section's entries. Every write
 * commits at once rather than in the background.
 */
package net.quaritor.mobicontrol.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The agent's settings, in sections, kept on the device across restarts (in the app's private
 * preferences).
 */
@Singleton
public class SecureStorage {
    private static final String FILE_NAME = "secure_storage";

    private final SharedPreferences preferences;

    @Inject
    public SecureStorage(final Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public SettingValue getValue(final SettingKey key) {
        return SettingValue.of(preferences.getString(key.toString(), null));
    }

    public void setValue(final SettingKey key, final SettingValue value) {
        // An absent value puts null, which SharedPreferences treats as removing the key.
        preferences.edit().putString(key.toString(), value.getString().orNull()).commit();
    }

    public void removeValue(final SettingKey key) {
        preferences.edit().remove(key.toString()).commit();
    }

    public void deleteSection(final String section) {
        final SharedPreferences.Editor editor = preferences.edit();
        // Removals are only recorded in the editor while getAll is read, and applied together by
        // the single commit; the trailing dot keeps section "Net" from removing "Network.Proxy".
        for (final String key : preferences.getAll().keySet()) {
            if (key.startsWith(section + '.')) {
                editor.remove(key);
            }
        }
        editor.commit();
    }
}
