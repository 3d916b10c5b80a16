/*
 * Reads the provisioning stage integer from SecureStorage under the public STAGE key.
 */
package net.quaritor.mobicontrol.provision;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;

/**
 * The device's provisioning stage, kept in settings; 0 until provisioning has begun.
 */
public class ProvisionStateSource {
    public static final SettingKey STAGE = SettingKey.create("Provision", "stage");

    private final SecureStorage settings;

    @Inject
    public ProvisionStateSource(final SecureStorage settings) {
        this.settings = settings;
    }

    public int getCurrentStage() {
        // An absent integer value gives 0, which callers can compare against
        // ProvisionStage.COMPLETED_PROVISION's 1.
        return settings.getValue(STAGE).getInteger().or(0);
    }
}
