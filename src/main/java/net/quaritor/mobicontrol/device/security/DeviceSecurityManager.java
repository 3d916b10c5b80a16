/*
 * Reports whether the credential storage is usable, judged only by whether the device's keyguard
 * is secure. It can also send the user to the set-password screen. As a Guice singleton, it holds
 * the keyguard service it fetched once at construction.
 */
package net.quaritor.mobicontrol.device.security;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The device's credential storage, which is usable once the device has a secure lock screen.
 */
@Singleton
public class DeviceSecurityManager {
    private final Context context;
    private final KeyguardManager keyguardManager;

    @Inject
    public DeviceSecurityManager(final Context context) {
        this.context = context;
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public PasswordRequirement getCredentialStorageState() {
        // Only two of the three PasswordRequirement states come out of here;
        // REQUIRE_DEVICE_PASSWORD is never returned.
        return keyguardManager.isDeviceSecure() ? PasswordRequirement.USABLE : PasswordRequirement.REQUIRE_STORAGE_PASSWORD;
    }

    public boolean isCredentialStorageUnlocked() {
        return getCredentialStorageState() == PasswordRequirement.USABLE;
    }

    /**
     * Asks the user to set the password that unlocks the storage, when it is not usable yet.
     *
     * @param fromUser true when the request follows the user's own action
     * @return whether the storage is usable now
     */
    public boolean unlockCredentialStorage(final boolean fromUser) {
        if (!isCredentialStorageUnlocked()) {
            final Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            // NEW_TASK is needed because the injected context need not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        // The state is checked again right after the activity starts. startActivity returns at
        // once, so a user who has not set a password yet still gives false.
        return isCredentialStorageUnlocked();
    }
}
