/*
 * Reads, writes and removes two E-FOTA values in secure storage under one group: the corporate id
 * and an integer status code. The getters return absent Optionals when a value is not stored, and
 * the clear methods remove the values so that later reads are absent again.
 */
package net.quaritor.mobicontrol.efota;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.settings.SettingValue;

import org.jetbrains.annotations.NotNull;

/** interface to read/write E-FOTA related settings */
public class EfotaSettings {
    /**
     * Group shared by both keys, so the corporate id and status are stored side by side.
     */
    private final static String settingsGroup = "Efota";
    private final static SettingKey corpIdSetting = SettingKey.create(settingsGroup, "corpId");
    private final static SettingKey statusSetting = SettingKey.create(settingsGroup, "status");
    private final SecureStorage settingsStore;

    @Inject
    public EfotaSettings(@NotNull SecureStorage settingsStore) {
        this.settingsStore = settingsStore;
    }

    public void setCorpId(@NotNull String corpId) {
        settingsStore.setValue(corpIdSetting, SettingValue.of(corpId));
    }

    public void setStatus(@NotNull int status) {
        settingsStore.setValue(statusSetting, SettingValue.fromInt(status));
    }

    @NotNull
    public Optional<String> getCorpId() {
        return settingsStore.getValue(corpIdSetting).getString();
    }

    @NotNull
    public Optional<Integer> getStatus() {
        // In the shown callers the stored integer is always an EfotaState code, PROCESSING or
        // ENROLLED, and an absent value means no enrollment has been started or it was cleared.
        return settingsStore.getValue(statusSetting).getInteger();
    }

    public void clearCorpId() {
        settingsStore.removeValue(corpIdSetting);
    }

    public void clearStatus() {
        settingsStore.removeValue(statusSetting);
    }
}
