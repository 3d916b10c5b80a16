package net.quaritor.mobicontrol.platform;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import com.google.inject.Inject;

import java.util.EnumSet;
import java.util.Set;

import net.quaritor.mobicontrol.device.DeviceInfo;

/**
 * Reads the device's vendor and ownerships where the device tells them: Build.MANUFACTURER and
 * DevicePolicyManager's owner state.
 */
public class DeviceInfoProvider {
    private final DeviceInfo info;

    @Inject
    public DeviceInfoProvider(final Context context) {
        final Set<DeviceOwnership> ownerships = EnumSet.noneOf(DeviceOwnership.class);
        final DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (policyManager.isProfileOwnerApp(context.getPackageName())) {
            ownerships.add(DeviceOwnership.AFW_MANAGED_PROFILE);
        }
        if (policyManager.isDeviceOwnerApp(context.getPackageName())) {
            ownerships.add(DeviceOwnership.AFW_MANAGED_DEVICE);
        }
        info = new DeviceInfo(Vendor.fromManufacturer(Build.MANUFACTURER), ownerships);
    }

    public DeviceInfo getInfo() {
        return info;
    }
}
