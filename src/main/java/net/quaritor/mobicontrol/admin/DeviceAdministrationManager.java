/*
 * Answers whether this app holds an active device administrator by fetching every active admin
 * from DevicePolicyManager and keeping the first one whose package is this app's. isAdminActive is
 * derived from getActiveAdmin, so the two always agree.
 */
package net.quaritor.mobicontrol.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

/**
 * The agent's device administrator state, as the device's policy manager reports it.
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
     * True when an administrator of the agent's package is active.
     */
    public boolean isAdminActive() {
        return getActiveAdmin().isPresent();
    }

    /**
     * The active administrator of the agent's package, if any.
     */
    public Optional<ComponentName> getActiveAdmin() {
        // The policy manager can return null instead of an empty list when no admin is active, so
        // the null check guards the loop.
        final List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
        if (admins != null) {
            for (final ComponentName admin : admins) {
                // Matching is by package only; if several of the app's components are active
                // admins, the first listed is returned.
                if (admin.getPackageName().equals(context.getPackageName())) {
                    return Optional.of(admin);
                }
            }
        }
        return Optional.absent();
    }
}
