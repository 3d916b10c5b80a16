/*
 * Keeps the mount-service behaviour inherited from LegacySdCardManager and replaces only
 * getMountPointFiles, which lists the app-specific external files directories through
 * ContextCompat.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;

import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.logging.Logger;

import java.io.File;

public class ContextSdCardManager extends LegacySdCardManager {
	private final Context context;

	public ContextSdCardManager(Context context, ActivityManager activityManager, Logger logger, BaseMacroEnvironment environment) {
		super(activityManager, logger, environment);
		this.context = context;
	}

	@Override
	public File[] getMountPointFiles() {
		// The array can hold null for a volume that is not currently available.
		return ContextCompat.getExternalFilesDirs(context, null);
	}
}
