package android.os.storage;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Compile-time stand-in for the platform's hidden storage manager interface as API 26-27 had it
 * (formatVolume, mountVolume, unmountVolume and getStorageUsers, which android-all 15 lacks): the
 * members Enterprise80SdCardManager calls. Its classes are deleted after compilation (pom.xml,
 * process-classes), so at run time android-all's own interface is the one loaded; that manager's
 * path is followed through the code here, not run.
 */
public interface IStorageManager extends IInterface {
    void registerListener(IStorageEventListener listener) throws RemoteException;

    StorageVolume[] getVolumeList(int uid, String packageName, int flags) throws RemoteException;

    int mountVolume(String mountPoint) throws RemoteException;

    void unmountVolume(String mountPoint, boolean force, boolean removeEncryption) throws RemoteException;

    int formatVolume(String mountPoint) throws RemoteException;

    int[] getStorageUsers(String path) throws RemoteException;

    abstract class Stub {
        public static final String DESCRIPTOR = "android.os.storage.IStorageManager";

        public static IStorageManager asInterface(final IBinder binder) {
            // A binder with no local interface gives null here, where the platform's generated
            // Stub returns a proxy over it.
            return binder == null ? null : (IStorageManager) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
