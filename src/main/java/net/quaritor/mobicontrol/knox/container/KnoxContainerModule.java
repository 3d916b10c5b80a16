/*
 * Guice module that is selected only on Samsung devices with Knox 1 ownership, under the
 * knox-container tag; it binds one shared container manager and registers the container
 * pending-action fragment.
 */
package net.quaritor.mobicontrol.knox.container;

import com.sec.enterprise.knox.EnterpriseKnoxManager;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.OwnershipRequirement;
import net.quaritor.mobicontrol.module.RequiresVendor;
import net.quaritor.mobicontrol.pendingaction.fragment.PendingAction;
import net.quaritor.mobicontrol.platform.DeviceOwnership;
import net.quaritor.mobicontrol.platform.Vendor;

/**
 * Knox containers: the container manager and the screen part of the container pending action.
 */
@OwnershipRequirement(DeviceOwnership.SAMSUNG_KNOX1)
@RequiresVendor(Vendor.SAMSUNG)
@FeatureTag("knox-container")
public class KnoxContainerModule extends FeatureModule {
    @Override
    protected void configure() {
        // The manager is created when the module is configured, and that one instance is injected
        // everywhere.
        bind(EnterpriseKnoxManager.class).toInstance(new EnterpriseKnoxManager());
        bind(KnoxContainerManager.class).in(Singleton.class);
        // The key comes from the fragment class's PendingAction annotation, which must be present
        // or configuration fails with NullPointerException.
        getPendingActionFragmentBinder()
                .addBinding(KnoxContainerPendingActionFragment.class.getAnnotation(PendingAction.class).value())
                .to(KnoxContainerPendingActionFragment.class);
    }
}
