/*
 * Guice bindings for macro expansion: one MacroAndroidEnvironment instance serves requests for
 * both itself and BaseMacroEnvironment, and a map of macros keyed by name is bound under the
 * Macros qualifier.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;

import net.quaritor.mobicontrol.module.FeatureModule;

/**
 * Binds the macro environment the app (and the SD card managers) use, and the macros by name; the
 * macros that listen to the bus are single instances, so the bus refreshes the ones in the map.
 */
public class MacroModule extends FeatureModule {
    @Override
    protected void configure() {
        bind(MacroAndroidEnvironment.class).in(Singleton.class);
        bind(BaseMacroEnvironment.class).to(MacroAndroidEnvironment.class);
        bind(IpAddressMacro.class).in(Singleton.class);
        bind(MacAddressMacro.class).in(Singleton.class);
        // Keys are the names written between % signs, and the resolver matches them in any case;
        // binding the same key twice makes injector creation fail, because MapBinder rejects
        // duplicates by default.
        final MapBinder<String, Macro> macros = MapBinder.newMapBinder(binder(), String.class, Macro.class, Macros.class);
        macros.addBinding("mc").to(AppNameMacro.class);
        macros.addBinding("imei").to(ImeiMacro.class);
        macros.addBinding("imsi").to(ImsiMacro.class);
        macros.addBinding("internalsdcard").to(InternalSdCardMacro.class);
        macros.addBinding("ip").to(IpAddressMacro.class);
        macros.addBinding("mac").to(MacAddressMacro.class);
        macros.addBinding("kioskdata").to(KioskDataMacro.class);
        macros.addBinding("logpath").to(LogPathMacro.class);
    }
}
