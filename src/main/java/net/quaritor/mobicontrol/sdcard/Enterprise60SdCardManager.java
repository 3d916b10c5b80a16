/*
 * Adapts the mount-service manager for newer Android, where the volume list comes from the service
 * call that takes a uid, package name and flags. Volume state, read-only and emulation answers
 * come from Environment, USB sharing is switched and read through a Settings.Global value, and
 * connection is read from UsbManager. Each public query calls ensureInitialized first. The
 * listener it supplies refreshes the mount points on every storage, volume and disk callback,
 * including the volume and disk events the parent's listener lacks.
 */
package net.quaritor.mobicontrol.sdcard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.storage.DiskInfo;
import android.os.storage.IMountService;
import android.os.storage.IMountServiceListener;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.os.storage.VolumeRecord;
import android.provider.Settings;

import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.func.collections.ListMapper;

import java.io.File;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.M)
public class Enterprise60SdCardManager extends LegacySdCardManager {
	private final ContentResolver contentResolver;
	private final Context context;
	private final UsbManager usbManager;

    /**
     * The context supplies the package name for the volume query, the content resolver for the USB
     * setting and the USB system service.
     */
    public Enterprise60SdCardManager(ActivityManager activityManager, Logger logger, BaseMacroEnvironment environment, Context context) {
        super(activityManager, logger, environment);
		this.context = context;
		this.contentResolver = context.getContentResolver();
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    void loadMountPoints() throws SdCardException {
		// Volumes are requested for this process's uid and package with flags 0; the values are
		// logged first so a failing query can be traced.
		int uid = android.os.Process.myUid();
		String packageName = context.getPackageName();
		int flags = 0;
		getLogger().debug("[Enterprise60SdCardManager][setMountPoints] uid: %d, packageName: %s, flags: %d", uid, packageName, flags);

        try {
			IMountService mountService = (IMountService) getStorageManagerObject();
			StorageVolume[] volumeList = mountService.getVolumeList(uid, packageName, flags);
			getLogger().debug("[Enterprise60SdCardManager][setMountPoints] volumeList: %s", (Object) volumeList);
			// The returned StorageVolume array becomes a list and goes straight to setMountPoints,
			// with none of the Parcelable cast step the parent uses.
			setMountPoints(ListMapper.of(volumeList).toList());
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
		// The path's state string from Environment is mapped by the inherited parseState, so no
		// mount-service call is made.
		return parseState(Environment.getExternalStorageState(mountPoint));
	}

	@Override
	public boolean isReadOnly(File mountPoint) throws SdCardException {
		ensureInitialized();

		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState(mountPoint));
	}

	@Override
	public boolean isEmulated() throws SdCardException {
		ensureInitialized();
		return Environment.isExternalStorageEmulated();
	}

	@Override
	public void enableUsbMassStorage() throws SdCardException {
		ensureInitialized();

		try {
			// The before and after reads exist only for the log. An absent setting reads as 0
			// before the write, so the write still happens.
			int old = Settings.Global.getInt(contentResolver, Settings.Global.USB_MASS_STORAGE_ENABLED, 0);
			boolean written = Settings.Global.putInt(contentResolver, Settings.Global.USB_MASS_STORAGE_ENABLED, 1);
			// Read without a default, so a setting still absent after the write throws
			// SettingNotFoundException, which is logged rather than passed on.
			int newVal = Settings.Global.getInt(contentResolver, Settings.Global.USB_MASS_STORAGE_ENABLED);
			getLogger().debug("[Enterprise60SdCardManager][enableUsbShare] result: %s, before: %s, new: %s", written, old, newVal);
		} catch(Settings.SettingNotFoundException ex) {
			getLogger().error(ex, "[Enterprise60SdCardManager][enableUsbShare] error");
		}
	}

	@Override
	public void disableUsbMassStorage() throws SdCardException {
		ensureInitialized();
		getLogger().debug("[Enterprise60SdCardManager][disableUsbShare] ");

		// Writes 0 without reading it back or checking the boolean result.
		Settings.Global.putInt(contentResolver, Settings.Global.USB_MASS_STORAGE_ENABLED, 0);
	}

	@Override
	public boolean isUsbMassStorageEnabled() throws SdCardException {
		ensureInitialized();
		try {
			// Any positive stored value counts as enabled; a missing setting is logged and falls
			// through to false.
			final boolean isShareEnabled = Settings.Global.getInt(contentResolver, Settings.Global.USB_MASS_STORAGE_ENABLED) > 0;
			getLogger().debug("[Enterprise60SdCardManager][isUsbShareEnabled] result: %s", isShareEnabled);
			return isShareEnabled;
		} catch (Settings.SettingNotFoundException ex) {
			getLogger().error(ex, "[Enterprise60SdCardManager][isUsbShareEnabled] error");
		}
		return false;
	}

	@Override
	public boolean isUsbMassStorageConnected() throws SdCardException {
		ensureInitialized();
		// Connected here means the USB MTP or PTP function is enabled, not that a mass-storage
		// share is active.
		boolean isConnected = usbManager.isFunctionEnabled(UsbManager.USB_FUNCTION_MTP)
				|| usbManager.isFunctionEnabled(UsbManager.USB_FUNCTION_PTP);

		return isConnected;
	}

	@Override
	protected void setMountPoints(List<StorageVolume> volumeList) throws RemoteException {
		// Emulation for the fallback entry comes from Environment, not from the mount service as
		// in the parent.
		final boolean externalStorageEmulated = Environment.isExternalStorageEmulated();
		mountPointList().clear();

		// An empty list still yields exactly one point: the environment's external storage path,
		// marked removable exactly when it is not emulated.
		if (volumeList.isEmpty()) {
			mountPointList().add(new MountPoint(this, new File(getEnvironment().getExternalStoragePath()), externalStorageEmulated, !externalStorageEmulated, getLogger()));
		} else {
			for (StorageVolume storageVolume : volumeList) {
				mountPointList().add(new MountPoint(this, new File(storageVolume.getPath()), storageVolume.isEmulated(), storageVolume.isRemovable(), getLogger()));
			}

			Collections.sort(mountPointList());
		}
	}

	@Override
	protected IMountServiceListener createListener() {
		// Every callback ignores its arguments and triggers a full refresh, so any volume, disk or
		// record event rebuilds the list.
		return new IMountServiceListener.Stub() {

			@Override
			public void onUsbMassStorageConnectionChanged(boolean connected) {
				refreshMountPoints();
			}

			@Override
			public void onStorageStateChanged(String path, String oldState, String newState) {
				refreshMountPoints();
			}

			@Override
			public void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) {
				refreshMountPoints();
			}

			@Override
			public void onVolumeRecordChanged(VolumeRecord rec) {
				refreshMountPoints();
			}

			@Override
			public void onVolumeForgotten(String fsUuid) {
				refreshMountPoints();
			}

			@Override
			public void onDiskScanned(DiskInfo disk, int volumeCount) {
				refreshMountPoints();
			}

			@Override
			public void onDiskDestroyed(DiskInfo disk) {
				refreshMountPoints();
			}
		};
	}
}
