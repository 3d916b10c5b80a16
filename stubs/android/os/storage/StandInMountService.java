package android.os.storage;

import android.Manifest;
import android.content.Context;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's mount service (the system service behind {@link IMountService} and
 * the storage daemon under it): keeps the device's volumes and their states in memory and tells its
 * listeners of each state change. A run registers it as the "mount" service. Result codes: 0
 * success, -2 no media, -6 volume mounted, -7 busy (shared over USB). Mount and unmount need the
 * caller to hold MOUNT_UNMOUNT_FILESYSTEMS, format MOUNT_FORMAT_FILESYSTEMS (else SecurityException).
 */
public class StandInMountService implements IMountService {
    private static final int SUCCESS = 0;
    private static final int NO_MEDIA = -2;
    private static final int MOUNTED = -6;
    private static final int BUSY = -7;

    private final Map<String, StorageVolume> volumes = new LinkedHashMap<>();
    private final Map<String, String> states = new LinkedHashMap<>();
    private final List<IMountServiceListener> listeners = new CopyOnWriteArrayList<>();
    private final Binder binder = new Binder();
    private final Context context;
    private boolean usbMassStorageEnabled;

    /**
     * @param context the service's own context, which checks its callers' permissions
     */
    public StandInMountService(final Context context) {
        this.context = context;
        binder.attachInterface(this, Stub.DESCRIPTOR);
    }

    /**
     * Inserts a volume in the given state; the first volume added is the primary one.
     */
    public void addVolume(final File path, final boolean emulated, final boolean removable, final String state) {
        volumes.put(path.getPath(), new StorageVolume(path.getName(), path, path, path.getName(), volumes.isEmpty(),
                removable, emulated, false, !emulated, 0, Process.myUserHandle(), null, null, state));
        states.put(path.getPath(), state);
    }

    @Override
    public void registerListener(final IMountServiceListener listener) {
        listeners.add(listener);
    }

    @Override
    public StorageVolume[] getVolumeList() {
        return volumes.values().toArray(new StorageVolume[0]);
    }

    @Override
    public StorageVolume[] getVolumeList(final int uid, final String packageName, final int flags) {
        // Ignores the uid, package and flags, where the platform service filters the volume list
        // by user and flags.
        return getVolumeList();
    }

    @Override
    public String getVolumeState(final String mountPoint) {
        return states.containsKey(mountPoint) ? states.get(mountPoint) : Environment.MEDIA_UNKNOWN;
    }

    @Override
    public boolean isExternalStorageEmulated() {
        return !volumes.isEmpty() && volumes.values().iterator().next().isEmulated();
    }

    @Override
    public int mountVolume(final String mountPoint) {
        context.enforceCallingOrSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, "mountVolume");
        final String state = getVolumeState(mountPoint);
        if (state.equals(Environment.MEDIA_SHARED)) {
            return BUSY;
        }
        if (!states.containsKey(mountPoint) || state.equals(Environment.MEDIA_REMOVED)) {
            return NO_MEDIA;
        }
        setState(mountPoint, Environment.MEDIA_MOUNTED);
        return SUCCESS;
    }

    @Override
    public void unmountVolume(final String mountPoint, final boolean force, final boolean removeEncryption) {
        context.enforceCallingOrSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, "unmountVolume");
        if (getVolumeState(mountPoint).equals(Environment.MEDIA_MOUNTED)) {
            setState(mountPoint, Environment.MEDIA_UNMOUNTED);
        }
    }

    /**
     * Formats an unmounted volume; it stays unmounted.
     */
    @Override
    public int formatVolume(final String mountPoint) {
        context.enforceCallingOrSelfPermission(Manifest.permission.MOUNT_FORMAT_FILESYSTEMS, "formatVolume");
        final String state = getVolumeState(mountPoint);
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return MOUNTED;
        }
        if (state.equals(Environment.MEDIA_SHARED)) {
            return BUSY;
        }
        // Nothing on the volume is erased in this stub, unlike the platform service, which formats
        // the filesystem; only the result code is worked out.
        return states.containsKey(mountPoint) && !state.equals(Environment.MEDIA_REMOVED) ? SUCCESS : NO_MEDIA;
    }

    /**
     * No process of this device keeps files open on a volume.
     */
    @Override
    public int[] getStorageUsers(final String path) {
        // Always empty here, while the platform service returns the ids of the processes using the
        // path.
        return new int[0];
    }

    /**
     * No USB host is attached to this device.
     */
    @Override
    public boolean isUsbMassStorageConnected() {
        return false;
    }

    @Override
    public boolean isUsbMassStorageEnabled() {
        return usbMassStorageEnabled;
    }

    /**
     * Shares each mounted physical volume over USB, or mounts the shared ones again.
     */
    @Override
    public void setUsbMassStorageEnabled(final boolean enable) {
        usbMassStorageEnabled = enable;
        for (final StorageVolume volume : volumes.values()) {
            final String state = states.get(volume.getPath());
            if (!volume.isEmulated() && state.equals(enable ? Environment.MEDIA_MOUNTED : Environment.MEDIA_SHARED)) {
                setState(volume.getPath(), enable ? Environment.MEDIA_SHARED : Environment.MEDIA_MOUNTED);
            }
        }
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    private void setState(final String mountPoint, final String state) {
        final String oldState = states.put(mountPoint, state);
        for (final IMountServiceListener listener : listeners) {
            listener.onStorageStateChanged(mountPoint, oldState, state);
        }
    }
}
