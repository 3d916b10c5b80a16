/*
 * Binds ForegroundController to one shared ProvisionAwareDozeExemptionController. The class is
 * annotated with a minimum API level of M, a managed-profile ownership requirement, a Google
 * vendor requirement and the foreground-service feature tag. It carries no RequiresFlag
 * annotation.
 */
package net.quaritor.mobicontrol.foregroundservice;

import android.os.Build;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.platform.DeviceOwnership;
import net.quaritor.mobicontrol.platform.Vendor;
import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.MinApiLevel;
import net.quaritor.mobicontrol.module.OwnershipRequirement;
import net.quaritor.mobicontrol.module.RequiresVendor;

@MinApiLevel(Build.VERSION_CODES.M)
@OwnershipRequirement(DeviceOwnership.AFW_MANAGED_PROFILE)
@RequiresVendor(Vendor.GOOGLE)
@FeatureTag("foreground-service")
public class ProvisionAwareDozeExemptionModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ForegroundController.class).to(ProvisionAwareDozeExemptionController.class).in(Singleton.class);
    }
}
