/*
 * Resolves the kiosk data and log directories as path strings, with a stored setting taking
 * precedence over the default.
 */
package net.quaritor.mobicontrol.environment;

import android.content.Context;

import com.google.inject.Inject;

import java.io.File;

import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;

/**
 * The agent's own paths: where kiosk data and logs are kept. The settings Agent.KioskData and
 * Agent.LogPath override the default dirs under the app's files dir.
 */
public class AgentSettings {
    private static final SettingKey KIOSK_DATA = SettingKey.create("Agent", "KioskData");
    private static final SettingKey LOG_PATH = SettingKey.create("Agent", "LogPath");

    private final SecureStorage storage;
    private final Context context;

    @Inject
    public AgentSettings(final SecureStorage storage, final Context context) {
        this.storage = storage;
        this.context = context;
    }

    public String getKioskData() {
        return read(KIOSK_DATA, "kiosk");
    }

    public String getLogPath() {
        return read(LOG_PATH, "logs");
    }

    private String read(final SettingKey key, final String defaultDir) {
        // The default path is built on every call, even when a setting is present. For example,
        // with no LogPath stored the result is <filesDir>/logs. Only the path string is returned;
        // no directory is created.
        return storage.getValue(key).getString().or(new File(context.getFilesDir(), defaultDir).getPath());
    }
}
