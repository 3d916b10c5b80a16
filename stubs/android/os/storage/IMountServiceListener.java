package android.os.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the platform's hidden mount service listener (API 9-25), which android-all 15
 * lacks. The volume and disk callbacks came with API 23; the Stub leaves them empty, so listeners
 * written for older releases need not implement them.
 */
public interface IMountServiceListener extends IInterface {
    void onUsbMassStorageConnectionChanged(boolean connected);

    void onStorageStateChanged(String path, String oldState, String newState);

    void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState);

    void onVolumeRecordChanged(VolumeRecord rec);

    void onVolumeForgotten(String fsUuid);

    void onDiskScanned(DiskInfo disk, int volumeCount);

    void onDiskDestroyed(DiskInfo disk);

    abstract class Stub extends Binder implements IMountServiceListener {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onVolumeStateChanged(final VolumeInfo vol, final int oldState, final int newState) {
        }

        @Override
        public void onVolumeRecordChanged(final VolumeRecord rec) {
        }

        @Override
        public void onVolumeForgotten(final String fsUuid) {
        }

        @Override
        public void onDiskScanned(final DiskInfo disk, final int volumeCount) {
        }

        @Override
        public void onDiskDestroyed(final DiskInfo disk) {
        }
    }
}
