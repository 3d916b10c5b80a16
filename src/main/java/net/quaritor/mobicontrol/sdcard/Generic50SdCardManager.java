/*
 * Answers storage queries for the app through Context.getExternalFilesDirs and Environment's
 * per-path calls, with no mount service. getMountPoints rebuilds the list on every call, and each
 * has-volume check calls it again and stops at the first match. Mount, unmount, format and USB
 * operations are not overridden, so they keep NullSdCardManager's no-op or failure answers.
 */
package net.quaritor.mobicontrol.sdcard;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import android.support.annotation.NonNull;

import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class Generic50SdCardManager extends NullSdCardManager {
	/**
	 * Kept here because the parent's context field is private.
	 */
	private final Context context;
	private final Logger logger;

	public Generic50SdCardManager(Context context, ActivityManager activityManager, Logger logger, BaseMacroEnvironment environment) {
		super(context, activityManager, logger, environment);
		this.context = context;
		this.logger = logger;
	}

	@Override
	public List<MountPoint> getMountPoints() throws SdCardException {
		List<MountPoint> result = new ArrayList<>();
		for (File file : context.getExternalFilesDirs(null)) {
			// getExternalFilesDirs reports an unavailable volume as null, so such entries are
			// skipped rather than turned into mount points.
			if (file != null) {
				MountPoint mountPoint = createMountPoint(file);
				result.add(mountPoint);
				logger.debug("[Generic50SdCardManager][getMounts] add mount: %s", mountPoint.toString());
			}
		}
		return result;
	}

	@NonNull
	private MountPoint createMountPoint(File file) {
		// Emulated and removable flags are read per path from Environment.
		return new MountPoint(this, file, Environment.isExternalStorageEmulated(file), Environment.isExternalStorageRemovable(file), logger);
	}

	@Override
	public MountPoint getExternalStorageMountPoint() throws SdCardException {
		// Uses only the primary app-specific external directory.
		return createMountPoint(context.getExternalFilesDir(null));
	}

	@Override
	public SdCardState getVolumeState(File mountPoint) throws SdCardException {
		return BaseSdCardManager.parseState(Environment.getExternalStorageState(mountPoint));
	}

	@Override
	public boolean isPresent(File mountPoint) throws SdCardException {
		// Any state but SD_CARD_REMOVED counts as present, including an unknown one.
		return getVolumeState(mountPoint) != SdCardState.SD_CARD_REMOVED;
	}

	@Override
	public boolean isMounted(File mountPoint) throws SdCardException {
		return getVolumeState(mountPoint) == SdCardState.SD_CARD_MOUNTED;
	}

	@Override
	public boolean hasUnavailableVolume() throws SdCardException {
		boolean result = false;
		for (MountPoint mountPoint : getMountPoints()) {
			// Returns true as soon as one point is not emulated; an empty list gives false.
			if (!mountPoint.isEmulated()) {
				result = true;
				break;
			}
		}

		return result;	}

	@Override
	public boolean hasActiveVolume() throws SdCardException {
		boolean result = false;
		for (MountPoint mountPoint : getMountPoints()) {
			// A point counts only if it is removable and its state is anything other than removed.
			if (mountPoint.isRemovable() && mountPoint.getState() != SdCardState.SD_CARD_REMOVED) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean hasMountedVolume() throws SdCardException {
		boolean result = false;
		for (MountPoint mountPoint : getMountPoints()) {
			if (mountPoint.isMounted()) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean isReadOnly(File mountPoint) throws SdCardException {
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState(mountPoint));
	}

	@Override
	public boolean isEmulated() throws SdCardException {
		return Environment.isExternalStorageEmulated();
	}
}
