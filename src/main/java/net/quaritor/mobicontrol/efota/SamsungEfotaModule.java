/*
 * Guice wiring for E-FOTA, active only on Samsung devices.
 */
package net.quaritor.mobicontrol.efota;

import android.app.enterprise.RestrictionPolicy;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.RequiresVendor;
import net.quaritor.mobicontrol.platform.Vendor;

/**
 * Samsung E-FOTA: the script command under its own name, and the handler of the device's
 * version results.
 */
@RequiresVendor(Vendor.SAMSUNG)
@FeatureTag("efota")
public class SamsungEfotaModule extends FeatureModule {
    @Override
    protected void configure() {
        // A RestrictionPolicy is built here, and every class that injects one shares this single
        // instance.
        bind(RestrictionPolicy.class).toInstance(new RestrictionPolicy());
        bind(SamsungEfotaServiceCmd.class).in(Singleton.class);
        bind(SamsungEfotaResultCodeHandler.class).in(Singleton.class);
        // Registers the command under SamsungEfotaServiceCmd.efotaSuffix, so a script line with
        // that name runs the singleton command.
        getScriptCommandBinder().addBinding(SamsungEfotaServiceCmd.efotaSuffix).to(SamsungEfotaServiceCmd.class);
    }
}
