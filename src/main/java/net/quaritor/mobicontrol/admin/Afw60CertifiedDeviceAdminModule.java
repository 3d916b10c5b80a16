/*
 * Overrides the parent module's binding hook to bind the @Admin BroadcastReceiver to
 * Afw60CertifiedDeviceAdminReceiver. The annotations limit the module to managed-profile or
 * managed-device ownership, API level M or later, and the listed vendor, under the device-admin
 * feature tag.
 */
package net.quaritor.mobicontrol.admin;

import android.content.BroadcastReceiver;
import android.os.Build;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.afw.certified.Afw60CertifiedDeviceAdminReceiver;
import net.quaritor.mobicontrol.platform.DeviceOwnership;
import net.quaritor.mobicontrol.platform.Vendor;
import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.MinApiLevel;
import net.quaritor.mobicontrol.module.OwnershipRequirement;
import net.quaritor.mobicontrol.module.RequiresVendor;

/**
 * Active device-admin support Module for {@link Build.VERSION_CODES#M} certified Android for Work devices.
 */
@OwnershipRequirement({DeviceOwnership.AFW_MANAGED_PROFILE, DeviceOwnership.AFW_MANAGED_DEVICE})
@MinApiLevel(Build.VERSION_CODES.M)
@RequiresVendor(Vendor.GOOGLE)
@FeatureTag("device-admin")
public class Afw60CertifiedDeviceAdminModule extends AfwCertifiedDeviceAdminModule {
    @Override
    protected void bindDeviceAdminReceiver() {
        // Singleton scope means every injection of the @Admin BroadcastReceiver gets the same
        // receiver instance.
        bind(BroadcastReceiver.class).annotatedWith(Admin.class).to(Afw60CertifiedDeviceAdminReceiver.class).in(Singleton.class);
    }
}
