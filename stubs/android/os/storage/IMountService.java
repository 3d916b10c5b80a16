package android.os.storage;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the platform's hidden mount service interface (API 9-25), which android-all 15
 * lacks: the members the SD card managers call. {@link StandInMountService} implements it.
 */
public interface IMountService extends IInterface {
    void registerListener(IMountServiceListener listener) throws RemoteException;

    StorageVolume[] getVolumeList() throws RemoteException;

    StorageVolume[] getVolumeList(int uid, String packageName, int flags) throws RemoteException;

    String getVolumeState(String mountPoint) throws RemoteException;

    boolean isExternalStorageEmulated() throws RemoteException;

    int mountVolume(String mountPoint) throws RemoteException;

    void unmountVolume(String mountPoint, boolean force, boolean removeEncryption) throws RemoteException;

    int formatVolume(String mountPoint) throws RemoteException;

    int[] getStorageUsers(String path) throws RemoteException;

    boolean isUsbMassStorageConnected() throws RemoteException;

    boolean isUsbMassStorageEnabled() throws RemoteException;

    void setUsbMassStorageEnabled(boolean enable) throws RemoteException;

    /**
     * Finds the service behind a binder; a service in this process is its own interface.
     */
    abstract class Stub {
        public static final String DESCRIPTOR = "android.os.storage.IMountService";

        public static IMountService asInterface(final IBinder binder) {
            // A binder with no local interface gives null in this stub, unlike the platform's
            // generated Stub, which wraps it in a proxy.
            return binder == null ? null : (IMountService) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
