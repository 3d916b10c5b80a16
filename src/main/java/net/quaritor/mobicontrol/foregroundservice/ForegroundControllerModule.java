/*
 * Binds ForegroundController to itself as a singleton, so callers get the base class, whose
 * methods do nothing and whose isDozeExemptionActive always returns false.
 */
package net.quaritor.mobicontrol.foregroundservice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.RequiresFlag;

@RequiresFlag(true)
@FeatureTag("foreground-service")
public class ForegroundControllerModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ForegroundController.class).in(Singleton.class);
    }
}
