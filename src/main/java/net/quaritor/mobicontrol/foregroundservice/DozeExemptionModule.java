/*
 * Binds ForegroundController to one shared DozeExemptionController instance. The class is
 * annotated with a required flag, a minimum API level of M and the foreground-service feature tag.
 */
package net.quaritor.mobicontrol.foregroundservice;

import android.os.Build;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.MinApiLevel;
import net.quaritor.mobicontrol.module.RequiresFlag;

@RequiresFlag(true)
@MinApiLevel(Build.VERSION_CODES.M)
@FeatureTag("foreground-service")
public class DozeExemptionModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ForegroundController.class).to(DozeExemptionController.class).in(Singleton.class);
    }
}
