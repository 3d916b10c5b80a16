/*
 * Every method may throw SdCardException. MountPoint sends its per-volume queries and actions here
 * with its own file, so the File arguments are the volume files of the mount points.
 */
package net.quaritor.mobicontrol.sdcard;

import java.io.File;
import java.util.List;

/**
 * The device's storage volumes: their list and states, mounting, unmounting, formatting, USB mass
 * storage and the processes that use a volume.
 */
public interface SdCardManager {
    void ensureInitialized() throws SdCardException;

    List<MountPoint> getMountPoints() throws SdCardException;

    MountPoint getExternalStorageMountPoint() throws SdCardException;

    /**
     * The roots of the mounted volumes, followed by the external storage directory.
     */
    List<File> getExternalFilesDirs() throws SdCardException;

    void addListener(SdCardListener listener) throws SdCardException;

    void removeListener(SdCardListener listener) throws SdCardException;

    /**
     * MountPoint.getState calls this, and refreshState derives its change events from the result.
     */
    SdCardState getVolumeState(File mountPoint) throws SdCardException;

    boolean isReadOnly(File mountPoint) throws SdCardException;

    boolean isEmulated() throws SdCardException;

    boolean isPresent(File mountPoint) throws SdCardException;

    boolean isMounted(File mountPoint) throws SdCardException;

    boolean hasUnavailableVolume() throws SdCardException;

    boolean hasActiveVolume() throws SdCardException;

    boolean hasMountedVolume() throws SdCardException;

    /**
     * MountCommand counts only SD_CARD_RESULT_SUCCEEDED as a successful mount.
     */
    SdCardResult mountVolume(File mountPoint) throws SdCardException;

    void mountAll() throws SdCardException;

    /**
     * With forceStopUsers true, the processes using the volume are stopped; MountPoint passes the
     * flag through, and MountCommand always passes true.
     */
    void unmount(File mountPoint, boolean forceStopUsers) throws SdCardException;

    /**
     * MountCommand judges unmountAll by the states getMountPoints reports afterwards, not by a
     * return value.
     */
    void unmountAll() throws SdCardException;

    SdCardResult formatVolume(File mountPoint) throws SdCardException;

    int[] getStorageUsers(File mountPoint) throws SdCardException;

    boolean stopStorageUsers(File mountPoint) throws SdCardException;

    boolean isUsbMassStorageEnabled() throws SdCardException;

    boolean isUsbMassStorageConnected() throws SdCardException;

    void enableUsbMassStorage() throws SdCardException;

    void disableUsbMassStorage() throws SdCardException;
}
