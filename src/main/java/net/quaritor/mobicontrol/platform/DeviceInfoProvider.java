/*
 * Builds one DeviceInfo in the constructor from what the running device reports; getInfo then
 * returns that same object, so the probes run once per provider instance. Android Enterprise
 * ownerships come from DevicePolicyManager checks for this package, and the vendor comes from
 * Build.MANUFACTURER. Only Samsung devices query the Knox and enterprise SDKs, and only Sony
 * devices query Configuration. Each reported version is turned into ownerships through the three
 * version tables.
 */
package net.quaritor.mobicontrol.platform;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.os.Build;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sonymobile.enterprise.Configuration;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.quaritor.mobicontrol.device.DeviceInfo;

/**
 * Reads the device's vendor and ownerships where the device tells them: Build.MANUFACTURER and
 * DevicePolicyManager's owner state, and the vendor SDK's version (Knox and MDM on Samsung, Sony's SDK).
 */
public class DeviceInfoProvider {
    /**
     * The Knox ownership each Knox version the Knox SDK reports gives, oldest first; a device has
     * those of its version and of every older one.
     */
    private static final Map<String, DeviceOwnership> KNOX_VERSIONS = ImmutableMap.of(
            "1.0", DeviceOwnership.SAMSUNG_KNOX1, "2.0", DeviceOwnership.SAMSUNG_KNOX2,
            "2.2", DeviceOwnership.SAMSUNG_KNOX22, "2.3", DeviceOwnership.SAMSUNG_KNOX23,
            "2.4", DeviceOwnership.SAMSUNG_KNOX24, "3.0", DeviceOwnership.SAMSUNG_KNOX30);
    /**
     * The Sony MDM ownership of each API version the Sony SDK reports.
     */
    private static final Map<String, DeviceOwnership> SONY_VERSIONS = ImmutableMap.of(
            "7.0", DeviceOwnership.SONY_MDM7, "7.1", DeviceOwnership.SONY_MDM71, "8.0", DeviceOwnership.SONY_MDM8);
    /**
     * The Samsung MDM ownership of each MDM SDK version; a device has that of its own version only.
     */
    private static final Map<String, DeviceOwnership> MDM_VERSIONS = ImmutableMap.<String, DeviceOwnership>builder()
            .put("2.0", DeviceOwnership.SAMSUNG_MDM2).put("2.1", DeviceOwnership.SAMSUNG_MDM21)
            .put("3.0", DeviceOwnership.SAMSUNG_MDM3).put("4.0", DeviceOwnership.SAMSUNG_MDM4)
            .put("4.0.1", DeviceOwnership.SAMSUNG_MDM401).put("5.0", DeviceOwnership.SAMSUNG_MDM5)
            .put("5.5", DeviceOwnership.SAMSUNG_MDM55).put("5.7", DeviceOwnership.SAMSUNG_MDM57).build();
    private final DeviceInfo info;

    @Inject
    public DeviceInfoProvider(final Context context) {
        // EnumSet keeps ownerships in DeviceOwnership declaration order, whatever order they are
        // added in.
        final Set<DeviceOwnership> ownerships = EnumSet.noneOf(DeviceOwnership.class);
        final DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Profile owner and device owner are checked separately, and each check adds its own
        // entry.
        if (policyManager.isProfileOwnerApp(context.getPackageName())) {
            ownerships.add(DeviceOwnership.AFW_MANAGED_PROFILE);
        }
        if (policyManager.isDeviceOwnerApp(context.getPackageName())) {
            ownerships.add(DeviceOwnership.AFW_MANAGED_DEVICE);
        }
        final Vendor vendor = Vendor.fromManufacturer(Build.MANUFACTURER);
        // Null for every other vendor; a null or unlisted version matches no key, so no Knox
        // ownership is added.
        final String knoxVersion = vendor == Vendor.SAMSUNG ? new EnterpriseKnoxManager().getVersion() : null;
        if (KNOX_VERSIONS.containsKey(knoxVersion)) {
            for (final Map.Entry<String, DeviceOwnership> knox : KNOX_VERSIONS.entrySet()) {
                // Plain string comparison of version keys. For a reported "2.3", the keys "1.0",
                // "2.0", "2.2" and "2.3" compare <= 0 and add KNOX1, KNOX2, KNOX22 and KNOX23;
                // "2.4" and "3.0" add nothing.
                if (knox.getKey().compareTo(knoxVersion) <= 0) {
                    ownerships.add(knox.getValue());
                }
            }
        }
        // Only Sony devices build a Configuration; a version missing from SONY_VERSIONS gives null
        // and adds nothing.
        final DeviceOwnership sonyMdm = vendor == Vendor.SONY ? SONY_VERSIONS.get(new Configuration(context).getVersion()) : null;
        if (sonyMdm != null) {
            ownerships.add(sonyMdm);
        }
        final String mdmVersion = vendor == Vendor.SAMSUNG ? new EnterpriseDeviceManager().getEnterpriseSdkVer() : null;
        // Unlike Knox, exactly one Samsung MDM ownership is added; for example, "5.0" adds only
        // SAMSUNG_MDM5.
        if (MDM_VERSIONS.containsKey(mdmVersion)) {
            ownerships.add(MDM_VERSIONS.get(mdmVersion));
        }
        info = new DeviceInfo(vendor, ownerships);
    }

    public DeviceInfo getInfo() {
        return info;
    }
}
