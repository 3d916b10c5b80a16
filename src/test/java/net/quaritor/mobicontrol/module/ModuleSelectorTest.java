/*
 * Checks which Guice modules ModuleSelector keeps for a simulated device: taken() builds a
 * DeviceInfo from a vendor and ownerships, runs a fresh selector over the candidate classes with
 * the test's SecureStorage, and maps the returned instances back to their classes in order. The
 * cases expect, per feature tag, the most specific module whose requirements hold, a default when
 * none holds, and untagged or marked modules always.
 */
package net.quaritor.mobicontrol.module;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import net.quaritor.mobicontrol.device.DeviceInfo;
import net.quaritor.mobicontrol.foregroundservice.DozeExemptionModule;
import net.quaritor.mobicontrol.foregroundservice.ForegroundControllerModule;
import net.quaritor.mobicontrol.foregroundservice.ForegroundServiceModule;
import net.quaritor.mobicontrol.foregroundservice.ProvisionAwareDozeExemptionModule;
import net.quaritor.mobicontrol.foregroundservice.ProvisionAwareForegroundServiceModule;
import net.quaritor.mobicontrol.platform.DeviceOwnership;
import net.quaritor.mobicontrol.platform.Vendor;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.settings.SettingValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleSelectorTest {
    private static final List<Class<? extends Module>> FOREGROUND = Arrays.<Class<? extends Module>>asList(
            ForegroundControllerModule.class, DozeExemptionModule.class, ForegroundServiceModule.class,
            ProvisionAwareDozeExemptionModule.class, ProvisionAwareForegroundServiceModule.class);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every selector built in a test reads this storage, so a setting written early in a test
     * reaches each selection after it.
     */
    private final SecureStorage settings = new SecureStorage(context);

    @Test
    public void mostSpecificModuleOfTheTagWins() {
        assertEquals(Arrays.asList(ForegroundServiceModule.class), taken(Vendor.GENERIC, FOREGROUND));
        // A Google device with a managed work profile meets both requirements of the
        // provision-aware variant, which then replaces the plain service module.
        assertEquals(Arrays.asList(ProvisionAwareForegroundServiceModule.class),
                taken(Vendor.GOOGLE, FOREGROUND, DeviceOwnership.AFW_MANAGED_PROFILE));
        // Ownership without the vendor does not hold.
        assertEquals(Arrays.asList(ForegroundServiceModule.class),
                taken(Vendor.SAMSUNG, FOREGROUND, DeviceOwnership.AFW_MANAGED_PROFILE));
    }

    @Test
    public void flagTurnedOffBySettingDropsFlaggedModules() {
        settings.setValue(SettingKey.create(ModuleSelector.FEATURES_SECTION, "foreground-service"), SettingValue.of(false));
        // With the foreground-service feature set false, a generic device keeps nothing from the
        // group, while the provision-aware module below is still taken.
        assertEquals(new ArrayList<Class<?>>(), taken(Vendor.GENERIC, FOREGROUND));
        assertEquals(Arrays.asList(ProvisionAwareForegroundServiceModule.class),
                taken(Vendor.GOOGLE, FOREGROUND, DeviceOwnership.AFW_MANAGED_PROFILE));
    }

    @Test
    public void defaultModuleWhenNoneHoldsAndUntaggedOrMarkedAlwaysTaken() {
        final List<Class<? extends Module>> modules = Arrays.<Class<? extends Module>>asList(
                Fallback.class, SonyOnly.class, Untagged.class, Marked.class);
        // Untagged and Marked come first in candidate order, then the tag's pick; Fallback wins on
        // a generic device although its required SOTI_MDM10 ownership is absent, so the default is
        // not held to that requirement.
        assertEquals(Arrays.asList(Untagged.class, Marked.class, Fallback.class), taken(Vendor.GENERIC, modules));
        // On Sony, SonyOnly holds for the tag and the default Fallback is left out.
        assertEquals(Arrays.asList(Untagged.class, Marked.class, SonyOnly.class), taken(Vendor.SONY, modules));
    }

    private List<Class<?>> taken(final Vendor vendor, final List<Class<? extends Module>> candidates, final DeviceOwnership... ownerships) {
        // Filled with addAll rather than EnumSet.copyOf, which throws on an empty collection when
        // no ownership is passed.
        final EnumSet<DeviceOwnership> owned = EnumSet.noneOf(DeviceOwnership.class);
        owned.addAll(Arrays.asList(ownerships));
        final List<Class<?>> classes = new ArrayList<>();
        for (final Module module : new ModuleSelector(new DeviceInfo(vendor, owned), settings).select(candidates)) {
            classes.add(module.getClass());
        }
        return classes;
    }

    @FeatureTag("test")
    @DefaultModule
    @OwnershipRequirement(DeviceOwnership.SOTI_MDM10)
    public static class Fallback extends AbstractModule { }

    @FeatureTag("test")
    @RequiresVendor(Vendor.SONY)
    public static class SonyOnly extends AbstractModule { }

    public static class Untagged extends AbstractModule { }

    @FeatureTag("test")
    @ModuleMarker
    public static class Marked extends AbstractModule { }
}
