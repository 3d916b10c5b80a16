/*
 * Gives every SdCardManager operation a fixed answer: queries report nothing mounted, operations
 * do nothing or return SD_CARD_RESULT_FAILED, and no service is started or listened to. The one
 * real lookup is getMountPointFiles, which asks ContextCompat for the app's external files
 * directories. Generic50SdCardManager extends it and replaces the queries it needs.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;

import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NullSdCardManager extends BaseSdCardManager {
	private final Context context;

	/**
	 * Protected, so it is created through a subclass or from within this package.
	 */
	protected NullSdCardManager(Context context, ActivityManager activityManager, Logger logger, BaseMacroEnvironment environment) {
		super(activityManager, logger, environment);
		this.context = context;
	}

	/**
	 * Left empty, so calling it has no effect and never throws.
	 */
	@Override
	public void ensureInitialized() throws SdCardException {

	}

	@Override
	public List<MountPoint> getMountPoints() throws SdCardException {
		// A new empty list on each call, so callers may modify it.
		return new ArrayList<>();
	}

	@Override
	public MountPoint getExternalStorageMountPoint() throws SdCardException {
		// Callers must handle null here; Generic50SdCardManager overrides it to return a real
		// point.
		return null;
	}

	@Override
	public SdCardState getVolumeState(File mountPoint) throws SdCardException {
		return SdCardState.SD_CARD_UNKNOWN;
	}

	@Override
	public SdCardResult mountVolume(File mountPoint) throws SdCardException {
		return SdCardResult.SD_CARD_RESULT_FAILED;
	}

	@Override
	public void mountAll() throws SdCardException {

	}

	@Override
	public void unmount(File mountPoint, boolean forceStopUsers) throws SdCardException {

	}

	@Override
	public void unmountAll() throws SdCardException {

	}

	@Override
	public boolean isPresent(File mountPoint) throws SdCardException {
		// Paired with isMounted returning false, a check sees a card that is present but not
		// mounted.
		return true;
	}

	@Override
	public boolean isMounted(File mountPoint) throws SdCardException {
		return false;
	}

	@Override
	public boolean hasUnavailableVolume() throws SdCardException {
		return false;
	}

	@Override
	public boolean hasActiveVolume() throws SdCardException {
		return false;
	}

	@Override
	public boolean hasMountedVolume() throws SdCardException {
		return false;
	}

	@Override
	void initService() throws SdCardException {

	}

	@Override
	void loadMountPoints() throws SdCardException {

	}

	@Override
	public SdCardResult formatVolume(File mountPoint) throws SdCardException {
		return SdCardResult.SD_CARD_RESULT_FAILED;
	}

	@Override
	public boolean isReadOnly(File mountPoint) throws SdCardException {
		return false;
	}

	@Override
	public boolean isEmulated() throws SdCardException {
		return false;
	}

	@Override
	public void enableUsbMassStorage() throws SdCardException {

	}

	@Override
	public void disableUsbMassStorage() throws SdCardException {

	}

	@Override
	public boolean isUsbMassStorageEnabled() throws SdCardException {
		return false;
	}

	@Override
	public boolean isUsbMassStorageConnected() throws SdCardException {
		return false;
	}

	@Override
	public int[] getStorageUsers(File mountPoint) throws SdCardException {
		// An empty array rather than null, matching the mount-service version's null handling.
		return new int[0];
	}

	@Override
	public boolean stopStorageUsers(File mountPoint) throws SdCardException {
		return false;
	}

	@Override
	public void addListener(SdCardListener listener) throws SdCardException {

	}

	@Override
	public void removeListener(SdCardListener listener) throws SdCardException {

	}

	@Override
	protected void forceStopPackage(ActivityManager activityManager, String pkgName) {

	}

	@Override
	public File[] getMountPointFiles() {
		// The returned array can hold null for an unavailable volume.
		return ContextCompat.getExternalFilesDirs(context, null);
	}
}
