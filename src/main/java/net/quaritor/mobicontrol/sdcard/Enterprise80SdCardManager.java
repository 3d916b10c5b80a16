/*
 * A storage manager that works through the platform IStorageManager binder registered as the
 * "mount" system service. initService fetches the binder, converts it, registers an event listener
 * and stores the interface in the base class. loadMountPoints then asks that interface for the
 * volume list for this app's uid and package. Format, mount, unmount and storage-user queries pass
 * the volume path straight to the service, and each listener callback refreshes all known mount
 * points.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.DiskInfo;
import android.os.storage.IStorageEventListener;
import android.os.storage.IStorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.os.storage.VolumeRecord;

import java.io.File;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.util.func.collections.ListMapper;

class Enterprise80SdCardManager extends Enterprise60SdCardManager {

    private final String packageName;

    Enterprise80SdCardManager(final ActivityManager activityManager,
                              final Logger logger, BaseMacroEnvironment environment, Context ctx) {
        super(activityManager, logger, environment, ctx);

        // The package name is needed by getVolumeList together with the calling uid.
        packageName = ctx.getPackageName();
    }

    /**
     * Casts the Object stored by initService; returns null until initialization has stored it.
     */
    IStorageManager getStorageManager() {
        return (IStorageManager) getStorageManagerObject();
    }

    IStorageManager toStorageManager(IBinder binder) {
        return IStorageManager.Stub.asInterface(binder);
    }

    /**
     * A null binder means the service is unavailable, and initService then throws SdCardException.
     */
    IBinder getMountServiceBinder() {
        return ServiceManager.getService("mount");
    }

    @Override
    void initService() throws SdCardException {
        IBinder service = getMountServiceBinder();
        if (service == null) {
            getLogger().error("[Enterprise80SdCardManager][initMountService] Can't get mount service");
            throw new SdCardException("Error getting MountService");
        }

        try {
            final IStorageManager storageManager = toStorageManager(service);
            // The listener is registered before the service is stored. If registration throws, the
            // base class still sees no service, and ensureInitialized tries again on its next
            // call.
            storageManager.registerListener(new Enterprise80StorageEventListener());
            setStorageManager(storageManager);
        } catch (Exception ex) {
            throw new SdCardException("Error registering Listener: Throwable", ex);
        }
    }

    @Override
    void loadMountPoints() throws SdCardException {
        try {
            // Flags are passed as 0. Any failure, including a NullPointerException from a missing
            // service, is wrapped in SdCardException.
            final StorageVolume[] volumes = getStorageManager().getVolumeList(android.os.Process.myUid(), packageName, 0);

            getLogger().debug("[Enterprise80SdCardManager][setMountPoints] volumeList: %s", (Object) volumes);
            setMountPoints(ListMapper.of(volumes).toList());
        } catch (Exception ex) {
            throw new SdCardException("Error listing mounts: Throwable", ex);
        }
    }

    @Override
    int formatVolumeInternal(final File path) throws RemoteException {
        // Each volume operation passes the path string to the service; binder failures surface as
        // RemoteException for the caller to handle.
        return getStorageManager().formatVolume(path.getPath());
    }

    @Override
    int mountVolumeInternal(final File path) throws RemoteException {
        return getStorageManager().mountVolume(path.getPath());
    }

    @Override
    void unmountVolumeInternal(final File file, final boolean force) throws RemoteException {
        // The caller's force flag is passed through, with false as the last argument.
        getStorageManager().unmountVolume(file.getPath(), force, false);
    }

    @Override
    int[] queryStorageUsers(final File file) throws RemoteException {
        return getStorageManager().getStorageUsers(file.getPath());
    }

    /**
     * Callbacks arrive on a binder thread. Each one ignores its arguments and refreshes every
     * known mount point, whichever volume or event changed.
     */
    private class Enterprise80StorageEventListener extends IStorageEventListener.Stub {
        @Override
        public void onUsbMassStorageConnectionChanged(final boolean status) {
            refreshMountPoints();
        }

        @Override
        public void onStorageStateChanged(final String path, final String oldState, final String newState) {
            refreshMountPoints();
        }

        @Override
        public void onVolumeStateChanged(final VolumeInfo volumeInfo, final int oldState, final int newState) {
            refreshMountPoints();
        }

        @Override
        public void onVolumeRecordChanged(final VolumeRecord volumeRecord) {
            refreshMountPoints();
        }

        @Override
        public void onVolumeForgotten(final String fsUuid) {
            refreshMountPoints();
        }

        @Override
        public void onDiskScanned(final DiskInfo diskInfo, final int volumeCount) {
            refreshMountPoints();
        }


        @Override
        public void onDiskDestroyed(final DiskInfo diskInfo) {
            refreshMountPoints();
        }

    }
}
