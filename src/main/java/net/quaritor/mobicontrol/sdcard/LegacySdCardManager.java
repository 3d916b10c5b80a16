/*
 * Overrides only the volume-list step of MountServiceSdCardManager; initialisation, the listener
 * and every per-volume operation are inherited. Service failures of any kind, including a missing
 * method, surface as SdCardException.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.os.RemoteException;
import android.os.storage.IMountService;

import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.func.collections.ListMapper;

/**
 * {@link SdCardManager} implementation that takes the volume list of <code>android.os.storage.IMountService</code>
 * as it is, without converting its entries.
 */
public class LegacySdCardManager extends MountServiceSdCardManager {

	public LegacySdCardManager(ActivityManager activityManager, Logger logger, BaseMacroEnvironment environment) {
		super(activityManager, logger, environment);
	}

	@Override
	void loadMountPoints() throws SdCardException {
		try {
			// The list is built from the array returned by the no-argument getVolumeList on the
			// service stored during initService.
			setMountPoints(ListMapper.of(getMountServiceInterface().getVolumeList())
					.toList());
		} catch (RemoteException e) {
			throw new SdCardException("Error listing mounts: RemoteException", e);
		} catch (NoSuchMethodError e) {
			throw new SdCardException("Error listing mounts: NoSuchMethodError", e);
		} catch (Exception e) {
			throw new SdCardException("Error listing mounts: Throwable", e);
		}
	}

	/**
	 * Casts the object stored by the inherited initService, so it is meaningful only after
	 * initialisation has run.
	 */
	protected IMountService getMountServiceInterface() {
		return (IMountService) getStorageManagerObject();
	}
}
