/*
 * Drives storage through the system mount service found by name in ServiceManager. initService
 * stores the service interface and registers a listener whose callbacks refresh the mount points;
 * loadMountPoints then casts each volume from the service to StorageVolume, and setMountPoints
 * rebuilds the shared mount-point list. Calls that change state read the volume's state first,
 * make the service call, and then call waitForState with REMOUNT_DELAY_MS when the old state is
 * one the call should leave. Each public method calls ensureInitialized first and wraps any
 * failure in SdCardException.
 */
package net.quaritor.mobicontrol.sdcard;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.os.storage.IMountServiceListener;
import android.os.storage.StorageVolume;

import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.func.collections.ListMapper;
import net.quaritor.mobicontrol.util.func.functions.Mapper;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * {@link SdCardManager} implementation based on <code>android.os.storage.IMountService</code> system service.
 */
public class MountServiceSdCardManager extends BaseSdCardManager {

	/**
	 * Milliseconds passed to waitForState after mount, unmount, format and USB share switches.
	 */
	public static final int REMOUNT_DELAY_MS = 1000;

	public MountServiceSdCardManager(ActivityManager activityManager, Logger logger, BaseMacroEnvironment environment) {
		super(activityManager, logger, environment);
	}

	@Override
	void initService() throws SdCardException {

		// Null means no service is registered under that name, which is reported at once as an
		// exception instead of failing in later calls.
		final IBinder service = ServiceManager.getService("mount");
		if (service == null) {
			getLogger().error("Can't get mount service");
			throw new SdCardException("Error getting MountService");
		}

		// Must be stored before registerListener, since getMountService reads the stored object
		// back.
		setStorageManager(IMountService.Stub.asInterface(service));

		try {
			getMountService().registerListener(createListener());
		} catch (RemoteException e) {
			throw new SdCardException("Error listing mounts: RemoteException", e);
		} catch (NoSuchMethodError e) {
			// NoSuchMethodError is an Error, not an Exception, so the final catch would not take
			// it.
			throw new SdCardException("Error listing mounts: NoSuchMethodError", e);
		} catch (Exception e) {
			throw new SdCardException("Error listing mounts: Throwable", e);
		}
	}

	@Override
	void loadMountPoints() throws SdCardException {
		try {
			// The service returns Parcelables; each is cast to StorageVolume, and a different
			// element type would fail with ClassCastException, wrapped below.
			setMountPoints(ListMapper.of(getMountService().getVolumeList())
					.map(parcelableToVolumeMapper()).toList());
		} catch (RemoteException e) {
			throw new SdCardException("Error listing mounts: RemoteException", e);
		} catch (NoSuchMethodError e) {
			throw new SdCardException("Error listing mounts: NoSuchMethodError", e);
		} catch (Exception e) {
			throw new SdCardException("Error listing mounts: Throwable", e);
		}
	}

	@Override
	public SdCardState getVolumeState(File mountPoint) throws SdCardException {
		ensureInitialized();
		try {
			// The service returns the state as a string, which parseState turns into an
			// SdCardState.
			return parseState(getMountService().getVolumeState(mountPoint.getPath()));
		} catch (Exception e) {
			throw new SdCardException(e);
		}
	}

	@Override
	public boolean isReadOnly(File mountPoint) throws SdCardException {
		ensureInitialized();
		try {
			// A null state string makes equals throw, which surfaces as SdCardException rather
			// than false.
			return getMountService().getVolumeState(mountPoint.getPath()).equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		} catch (Exception e) {
			throw new SdCardException(e);
		}
	}

	@SuppressLint("NewApi")
	protected void setMountPoints(List<StorageVolume> volumeList) throws RemoteException {
		final boolean externalStorageEmulated = getMountService().isExternalStorageEmulated();

		mountPointList().clear();

		if (volumeList.isEmpty()) {
			// With no volumes reported, one fallback point at the environment's external storage
			// path is added; on an emulated device it gets emulated true and removable false.
			mountPointList().add(new MountPoint(this, new File(getEnvironment().getExternalStoragePath()), externalStorageEmulated, !externalStorageEmulated, getLogger()));
		} else {
			for (StorageVolume storageVolume : volumeList) {
				mountPointList().add(new MountPoint(this, new File(storageVolume.getPath()), storageVolume.isEmulated(), storageVolume.isRemovable(), getLogger()));
			}

			Collections.sort(mountPointList());
		}
	}

	@Override
	public void unmount(File mountPoint, boolean forceStopUsers) throws SdCardException {
		ensureInitialized();
		// stopStorageUsers runs before the state read and the unmount call, and the same flag is
		// passed on to the service.
		if (forceStopUsers) {
			stopStorageUsers(mountPoint);
		}
		try {
			// Read before unmounting so the wait below happens only when the volume was mounted;
			// with any other old state the method returns right after the service call.
			SdCardState oldState = getVolumeState(mountPoint);
			unmountVolumeInternal(mountPoint, forceStopUsers);

			if (oldState == SdCardState.SD_CARD_MOUNTED) {
				waitForState(mountPoint, oldState, REMOUNT_DELAY_MS);
			}
		} catch (Exception e) {
			throw new SdCardException(e);
		}
	}

	void unmountVolumeInternal(File mountPoint, boolean forceStopUsers) throws RemoteException {
		// Package-private hook holding only the service call; forceStopUsers goes through as the
		// force flag and the last argument is always false.
		getMountService().unmountVolume(mountPoint.getPath(), forceStopUsers, false);
	}

	@Override
	public SdCardResult mountVolume(File mountPoint) throws SdCardException {
		ensureInitialized();
		try {
			SdCardState oldState = getVolumeState(mountPoint);

			// The service's integer result goes through toMountResult; the wait happens only on
			// success when the volume was already mounted.
			SdCardResult result = toMountResult(mountVolumeInternal(mountPoint));

			if (result == SdCardResult.SD_CARD_RESULT_SUCCEEDED
					&& oldState == SdCardState.SD_CARD_MOUNTED) {
				waitForState(mountPoint, oldState, REMOUNT_DELAY_MS);
			}

			return result;
		} catch (Exception e) {
			throw new SdCardException(e);
		}
	}

	int mountVolumeInternal(File mountPoint) throws RemoteException {
		return getMountService().mountVolume(mountPoint.getPath());
	}

	/**
	 * Each call returns a new mapper whose map is a plain cast.
	 */
	private static Mapper<StorageVolume, Parcelable> parcelableToVolumeMapper() {
		return new Mapper<StorageVolume, Parcelable>() {

			@Override
			public StorageVolume map(Parcelable input) {
				return toStorageVolume(input);
			}

			public StorageVolume toStorageVolume(final Parcelable input) {
				return (StorageVolume) input;
			}
		};
	}

	@Override
	public boolean isEmulated() throws SdCardException {
		ensureInitialized();
		try {
			return getMountService().isExternalStorageEmulated();
		} catch (Exception e) {
			throw new SdCardException(e);
		}
	}

	@Override
	public boolean isUsbMassStorageEnabled() throws SdCardException {
		ensureInitialized();
		try {
			return getMountService().isUsbMassStorageEnabled();
		} catch (Exception e) {
			throw new SdCardException(e);
		}
	}

	@Override
	public boolean isUsbMassStorageConnected() throws SdCardException {
		ensureInitialized();
		try {
			return getMountService().isUsbMassStorageConnected();
		} catch (Exception e) {
			throw new SdCardException(e);
		}
	}

	@Override
	public void enableUsbMassStorage() throws SdCardException {
		ensureInitialized();
		try {
			// The share switch acts on the external storage mount point; its state is read before
			// enabling, so a mounted volume triggers the wait.
			final File externalMountPoint = getExternalStorageMountPoint().getFile();
			final SdCardState oldState = getVolumeState(externalMountPoint);

			getMountService().setUsbMassStorageEnabled(true);

			if (oldState == SdCardState.SD_CARD_MOUNTED) {
				waitForState(externalMountPoint, oldState, REMOUNT_DELAY_MS);
			}
		} catch (Exception e) {
			throw new SdCardException(e);
		}
	}

	@Override
	public void disableUsbMassStorage() throws SdCardException {
		ensureInitialized();
		try {
			final File externalMountPoint = getExternalStorageMountPoint().getFile();
			final SdCardState oldState = getVolumeState(externalMountPoint);

			getMountService().setUsbMassStorageEnabled(false);

			// Disabling waits only when the volume was shared over USB before the call.
			if (oldState == SdCardState.SD_CARD_USB_SHARED) {
				waitForState(externalMountPoint, oldState, REMOUNT_DELAY_MS);
			}
		} catch (Exception e) {
			throw new SdCardException(e);
		}
	}

	/**
	 * Maps the service's integer code: 0 is success, -1 to -7 each map to a specific failure, and
	 * anything else, such as -8 or 3, becomes the generic SD_CARD_RESULT_FAILED.
	 */
	protected SdCardResult toMountResult(int result) {
		SdCardResult sdCardResult;
		if (result == 0) {
			sdCardResult = SdCardResult.SD_CARD_RESULT_SUCCEEDED;
		} else {
			switch (result) {
				case -1:
					sdCardResult = SdCardResult.SD_CARD_RESULT_FAILED_INTERNAL_ERROR;
					break;
				case -2:
					sdCardResult = SdCardResult.SD_CARD_RESULT_FAILED_NO_MEDIA;
					break;
				case -3:
					sdCardResult = SdCardResult.SD_CARD_RESULT_FAILED_MEDIA_BLANK;
					break;
				case -4:
					sdCardResult = SdCardResult.SD_CARD_RESULT_FAILED_MEDIA_CORRUPT;
					break;
				case -5:
					sdCardResult = SdCardResult.SD_CARD_RESULT_FAILED_NOT_MOUNTED;
					break;
				case -6:
					sdCardResult = SdCardResult.SD_CARD_RESULT_FAILED_MOUNTED;
					break;
				case -7:
					sdCardResult = SdCardResult.SD_CARD_RESULT_FAILED_BUSY;
					break;
				default:
					sdCardResult = SdCardResult.SD_CARD_RESULT_FAILED;
					break;
			}
		}

		return sdCardResult;
	}

	@Override
	public SdCardResult formatVolume(File mountPoint) throws SdCardException {
		ensureInitialized();

		try {
			SdCardState oldState = getVolumeState(mountPoint);

			// Format reuses the mount result mapping, so a code of -7 is reported as
			// SD_CARD_RESULT_FAILED_BUSY.
			SdCardResult result = toMountResult(formatVolumeInternal(mountPoint));

			if (result == SdCardResult.SD_CARD_RESULT_SUCCEEDED
					&& oldState == SdCardState.SD_CARD_MOUNTED) {
				waitForState(mountPoint, oldState, REMOUNT_DELAY_MS);
			}

			return result;
		} catch (Exception e) {
			throw new SdCardException(e);
		}
	}

	int formatVolumeInternal(final File mountPoint) throws RemoteException {
		return getMountService().formatVolume(mountPoint.getPath());
	}

	@Override
	public int[] getStorageUsers(File mountPoint) throws SdCardException {
		ensureInitialized();

		try {
			final int[] users = queryStorageUsers(mountPoint);
			// A null from the service becomes an empty array, so callers can always iterate the
			// result.
			return users == null ? new int[0]: users;
		} catch (Exception e) {
			throw new SdCardException(e);
		}
	}

	int[] queryStorageUsers(File mountPoint) throws RemoteException {
		return getMountService().getStorageUsers(mountPoint.getPath());
	}

	@Override
	protected void forceStopPackage(ActivityManager activityManager, String pkgName) {
			// killBackgroundProcesses ends only background processes, so a foreground app using
			// the volume keeps running.
			activityManager.killBackgroundProcesses(pkgName);
	}

	// Refreshes the mount points on every storage state change
	protected IMountServiceListener createListener() {
		// The stub is a binder object, so these callbacks arrive from the system service over IPC
		// on a binder thread.
		return new IMountServiceListener.Stub() {

			@Override
			public void onUsbMassStorageConnectionChanged(boolean connected) {
				refreshMountPoints();
			}

			@Override
			public void onStorageStateChanged(String path, String oldState, String newState) {
				refreshMountPoints();
			}
		};
	}

	protected IMountService getMountService() {
		// Casts the object that initService stored through setStorageManager.
		return (IMountService) getStorageManagerObject();
	}
}
