/*
 * Ignores the volume list the service returns and builds the mount points from two fixed storage
 * paths. The first path is always listed, and the second is listed only when its state reads as
 * mounted or shared over USB.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.os.RemoteException;
import android.os.storage.StorageVolume;

import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.logging.Logger;

import java.io.File;
import java.util.List;

class Enterprise41SdCardManager extends MountServiceSdCardManager {
	private static final String INTERNAL_SD_PATH = "/storage/sdcard1";
	private static final String EXTERNAL_SD_PATH = "/storage/sdcard0";

	Enterprise41SdCardManager(ActivityManager activityManager, Logger logger, BaseMacroEnvironment environment) {
		super(activityManager, logger, environment);
	}

	@Override
	protected void setMountPoints(List<StorageVolume> volumeList) throws RemoteException {
		mountPointList().clear();
		// Third argument true marks this point emulated and the fourth, false, marks it
		// non-removable; it is added with no state check.
		mountPointList().add(new MountPoint(this, new File(INTERNAL_SD_PATH), true, false, getLogger()));

		final MountPoint mountPoint = new MountPoint(this, new File(EXTERNAL_SD_PATH), false, true, getLogger());
		try {
			final SdCardState state = mountPoint.getState();
			// Any other state, or an SdCardException while reading it, leaves the list holding the
			// first path only.
			if (state == SdCardState.SD_CARD_MOUNTED || state == SdCardState.SD_CARD_USB_SHARED) {
				mountPointList().add(mountPoint);
			}
		} catch (SdCardException e) {
			getLogger().error("[Enterprise41TC55SdCardManager][initMountPoints] %s", e);
		}

	}
}
