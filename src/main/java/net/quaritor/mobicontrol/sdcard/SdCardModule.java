/*
 * Registers the mount feature with Guice: SdCardManager comes from SdCardManagerProvider as one
 * shared instance, and three script commands are added to the script command map under their
 * names.
 */
package net.quaritor.mobicontrol.sdcard;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.ModuleMarker;
import net.quaritor.mobicontrol.sdcard.script.FormatVolumeCommand;
import net.quaritor.mobicontrol.sdcard.script.ListVolumesCommand;
import net.quaritor.mobicontrol.sdcard.mount.MountCommand;

@FeatureTag("mount")
@ModuleMarker
public class SdCardModule extends net.quaritor.mobicontrol.module.FeatureModule {

	@Override
	protected void configure() {
		bind(SdCardManager.class).toProvider(SdCardManagerProvider.class).in(Singleton.class);
		// Scoping MountCommand itself makes the script binding below resolve to the same single
		// instance.
		bind(MountCommand.class).in(Singleton.class);
		getScriptCommandBinder().addBinding(MountCommand.NAME).to(MountCommand.class);
		getScriptCommandBinder().addBinding("format_volume").to(FormatVolumeCommand.class).in(Singleton.class);
		getScriptCommandBinder().addBinding("list_volumes").to(ListVolumesCommand.class).in(Singleton.class);
	}
}
