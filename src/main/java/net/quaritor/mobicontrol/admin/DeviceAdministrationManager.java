package net.quaritor.mobicontrol.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

/**
 * Tells whether the app is an active device administrator.
 */
@Singleton
public class DeviceAdministrationManager {
    private final Context context;
    private final DevicePolicyManager devicePolicyManager;

    @Inject
    public DeviceAdministrationManager(final Context context, final DevicePolicyManager devicePolicyManager) {
        this.context = context;
        this.devicePolicyManager = devicePolicyManager;
    }

    /**
     * True when one of the active device admins belongs to the app's package.
     */
    public boolean isAdminActive() {
        final List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
        if (admins != null) {
            for (final ComponentName admin : admins) {
                if (context.getPackageName().equals(admin.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
