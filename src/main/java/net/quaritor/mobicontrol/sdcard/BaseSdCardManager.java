/*
 * Shared logic for managing external storage volumes. It keeps a lazily set platform storage
 * service and a list of MountPoint objects, both filled by the subclass hooks initService and
 * loadMountPoints. Public queries first call ensureInitialized and then scan the mount point list:
 * for state checks, bulk mount and unmount, listener registration, and finding processes that keep
 * a volume busy. When the list is empty, getExternalFilesDirs falls back to running a shell mount
 * listing and parsing paths from it. Subclasses supply the force-stop of packages and the service
 * calls.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;

/**
 * Base implementation of {@link SdCardManager}.
 */
public abstract class BaseSdCardManager implements SdCardManager {

    /**
     * The grep keeps only mount lines for vold block devices; parseMountFiles takes the third
     * space-separated field of each line as the mount path.
     */
    private static final String MOUNT_LIST_COMMAND = "mount | grep /dev/block/vold";
    protected static final String EJECT_STATE = "eject";
    protected static final String BAD_REMOVAL_STATE = "bad_removal";
    private static final int BUFFER_SIZE = 1024;
    private static final int RETRY_COUNT = 2;

    private final ActivityManager activityManager;
    private final Logger logger;
    private final BaseMacroEnvironment environment;

    // mount service
    private Object storageManager;
    /**
     * Starts empty; getExternalFilesDirs may append to it or replace it with a copy.
     */
    private List<MountPoint> mountPoints;

    protected BaseSdCardManager(ActivityManager activityManager, Logger logger,
                                final BaseMacroEnvironment environment) {
        this.activityManager = activityManager;
        this.logger = logger;
        this.environment = environment;
        mountPoints = new LinkedList<>();
    }

    protected BaseMacroEnvironment getEnvironment() {
        return environment;
    }

    /**
     * Matches with File.equals, which compares path strings, so a trailing separator or another
     * spelling of the same directory does not match. Throws SdCardException when nothing matches.
     */
    protected MountPoint findMountPoint(final File file) throws SdCardException {

        List<MountPoint> volumes = mountPointList();
        for (final MountPoint volume : volumes) {
            if (volume.getFile().equals(file)) {
                return volume;
            }
        }

        throw new SdCardException("Failed to find mount point for external storage: " + file);
    }

    /* (non-Javadoc)
     * @see net.quaritor.mobicontrol.sdcard.SdCardManager#ensureInitialized()
     */
    @Override
    public void ensureInitialized() throws SdCardException {

        // The stored service reference marks initialization. If initService throws, nothing is
        // stored and the next call tries again. Once a reference is stored, later calls skip both
        // steps, so loadMountPoints is not rerun.
        if (getStorageManagerObject() == null) {
            initService();
            loadMountPoints();
        }
    }

    /* (non-Javadoc)
     * @see net.quaritor.mobicontrol.sdcard.SdCardManager#getMountPoints()
     */
    @Override
    public List<MountPoint> getMountPoints() throws SdCardException {
        ensureInitialized();
        // Returns a copy, so callers cannot change the internal list.
        return new LinkedList<>(mountPointList());
    }

    /* (non-Javadoc)
     * @see net.quaritor.mobicontrol.sdcard.SdCardManager#getExternalStorageMountPoint()
     */
    @Override
    public MountPoint getExternalStorageMountPoint() throws SdCardException {
        ensureInitialized();
        return findMountPoint(new File(environment.getExternalStoragePath()));
    }

    /**
     * Lets every known mount point refresh itself after a storage event.
     */
    protected void refreshMountPoints() {
        for (final MountPoint volume : mountPointList()) {
            volume.refreshState();
        }
    }

    /* (non-Javadoc)
     * @see net.quaritor.mobicontrol.sdcard.SdCardManager#addListener(net.quaritor.mobicontrol.sdcard.SdCardListener)
     */
    @Override
    public void addListener(final SdCardListener listener) throws SdCardException {
        ensureInitialized();

        for ( final MountPoint volume : mountPointList() ) {
            volume.addListener(listener);
        }
    }

    /* (non-Javadoc)
     * @see net.quaritor.mobicontrol.sdcard.SdCardManager#removeListener(net.quaritor.mobicontrol.sdcard.SdCardListener)
     */
    @Override
    public void removeListener(final SdCardListener listener) throws SdCardException {
        ensureInitialized();

        for ( final MountPoint volume : mountPointList()) {
            volume.removeListener(listener);
        }
    }

    /**
     * Polls every 50 ms and returns true as soon as the volume is no longer in the given state. It
     * returns false once the timeout has passed; a timeout of zero or less waits with no limit.
     * E.g. with 200 ms it checks about five times before giving up.
     */
    protected boolean waitForState(File mountPoint, SdCardState state, final int waitTimeoutMillis) throws SdCardException {

        final long start = SystemClock.elapsedRealtime();

        while (true) {
            if (getVolumeState(mountPoint) != state) {
                return true;
            }

            final long now = SystemClock.elapsedRealtime();
            if (waitTimeoutMillis > 0 && now - start > waitTimeoutMillis) {
                return false;
            }

            SystemClock.sleep(50);
        }
    }

    /**
     * Maps platform media state strings to SdCardState. The eject and bad-removal strings count as
     * removed, and read-only mounts count as mounted. Any other value becomes SD_CARD_UNKNOWN, and
     * a null argument throws NullPointerException because equals is called on it.
     */
    public static SdCardState parseState(String systemState) {
        SdCardState state;
        if (systemState.equals(Environment.MEDIA_REMOVED)
                || systemState.equals(EJECT_STATE)
                || systemState.equals(BAD_REMOVAL_STATE)) {
            state = SdCardState.SD_CARD_REMOVED;
        } else if (systemState.equals(Environment.MEDIA_UNMOUNTED)) {
            state = SdCardState.SD_CARD_UNMOUNTED;
        } else if (systemState.equals(Environment.MEDIA_MOUNTED)
                || systemState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            state = SdCardState.SD_CARD_MOUNTED;
        } else if (systemState.equals(Environment.MEDIA_SHARED)) {
            state = SdCardState.SD_CARD_USB_SHARED;
        } else {
            state = SdCardState.SD_CARD_UNKNOWN;
        }
        return state;
    }

    private List<Integer> getStorageUserPids(File mountPoint) throws SdCardException {
        int[] pids = getStorageUsers(mountPoint);
        final List<Integer> ids = new LinkedList<>();
        int myPid = android.os.Process.myPid();

        if (pids.length > 0) {
            // Sorting keeps the order stable, so that stopStorageUsers can detect the same
            // remaining processes with List.equals.
            Arrays.sort(pids);
            for (int pid : pids) {
                // Don't kill ourselves!
                if (pid != myPid) {
                    // The result is a new list that skips this app's own pid; an empty pid array
                    // gives an empty list.
                    ids.add(pid);
                }
            }
        }
        return ids;
    }

    /**
     * Turns pids into process names through the running-process list and force-stops each name
     * only once. A pid missing from that list is left alone.
     */
    protected void killProcesses(Collection<Integer> pids) {
        Collection<String> packages = new LinkedList<>();
        for (ActivityManager.RunningAppProcessInfo app : activityManager.getRunningAppProcesses()) {
            if (pids.contains(app.pid)) {
                if (!packages.contains(app.processName)) {
                    packages.add(app.processName);
                    forceStopPackage(activityManager, app.processName);
                }
            }
        }
    }

    protected abstract void forceStopPackage(ActivityManager activityManager, String packageName);

    @Override
    public boolean stopStorageUsers(File mountPoint) throws SdCardException {
        ensureInitialized();

        List<Integer> pids = getStorageUserPids(mountPoint);
        // Repeats until no other process uses the mount point. If a round leaves exactly the same
        // sorted pid list, it gives up and returns false; a changed list leads to another round.
        while ( !pids.isEmpty() ) {
            killProcesses(pids);
            List<Integer> curPids = getStorageUserPids(mountPoint);
            if (curPids.equals(pids)) {
                getLogger().error("Could not stop some storage users");
                return false;
            }
            pids = curPids;
        }
        return true;
    }

    abstract void loadMountPoints() throws SdCardException;

    abstract void initService() throws SdCardException;

    @Override
    public void mountAll() throws SdCardException {
        ensureInitialized();
        // USB mass storage is switched off before any volume is touched; volumes that are already
        // mounted are skipped below.
        if (isUsbMassStorageEnabled()) {
            disableUsbMassStorage();
        }

        for ( MountPoint mountPoint : mountPointList() ) {
            if (mountPoint.getState() != SdCardState.SD_CARD_MOUNTED) {
                mountPoint.mount();
            }
        }
    }

    @Override
    public void unmountAll() throws SdCardException {
        ensureInitialized();
        if (isUsbMassStorageEnabled()) {
            disableUsbMassStorage();
        }
        // Reversing a copy leaves the stored list in its original order.
        final List<MountPoint> reversedMountPoints = new LinkedList<>(mountPointList());
        // we reverse the order to have nested mountpoints handled first
        Collections.reverse(reversedMountPoints);
        getLogger().debug("[BaseSdCardManager] Mountpoints: %s ", mountPointList());
        for (final MountPoint point : reversedMountPoints) {
            // Needs both the stored state and isMounted to agree that the volume is mounted;
            // unmount(true) then forces it.
            if( point.getState() == SdCardState.SD_CARD_MOUNTED && point.isMounted()) {
                point.unmount(true);
                getLogger().debug("[BaseSdCardManager] mount point[%s] - unmounted ", point.getFile().toString());
            }
        }
    }

    @Override
    public boolean isPresent(final File file) throws SdCardException {
        ensureInitialized();

        for ( final MountPoint volume : mountPointList() ) {
            // Matches on the exact path string, so "/mnt/sdcard/" and "/mnt/sdcard" differ.
            if ( volume.isAvailable() && volume.getFile().toString().equals(file.toString())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isMounted(final File file) throws SdCardException {
        ensureInitialized();

        for ( final MountPoint volume : mountPointList() ) {
            if ( volume.isMounted() && volume.getFile().toString().equals(file.toString())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasUnavailableVolume() throws SdCardException {
        ensureInitialized();

        for ( final MountPoint volume : mountPointList() ) {
            // A volume counts here only if it is unavailable yet not removed, so empty slots are
            // ignored.
            if ( !volume.isAvailable() && volume.getState() != SdCardState.SD_CARD_REMOVED ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasActiveVolume() throws SdCardException {
        ensureInitialized();

        for ( final MountPoint volume : mountPointList() ) {
            if ( volume.isMounted() && volume.getState() != SdCardState.SD_CARD_REMOVED ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasMountedVolume() throws SdCardException {
        ensureInitialized();

        for ( final MountPoint volume : mountPointList() ) {
            if ( volume.isMounted() ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<File> getExternalFilesDirs() throws SdCardException {

        // getMountPoints initializes and returns a copy. If the copy is empty, mount points parsed
        // from the shell listing are appended to the internal list; otherwise the internal list is
        // replaced by the copy.
        if (getMountPoints().isEmpty()) {
            for (File file : getMountPointFiles()) {
                mountPoints.add(newMountPoint(file));
            }
        } else {
            mountPoints = getMountPoints();
        }

        return collectStoragePaths(mountPoints);
    }

    private MountPoint newMountPoint(File file) {
        return new MountPoint(this, file, false, true, getLogger());

    }


    public File[] getMountPointFiles() throws SdCardException {

        final StringBuilder output = new StringBuilder();
        try {
            // Errors from the shell are merged into the same stream that is read below.
            Process process = new ProcessBuilder()
                    .command("sh", "-c", MOUNT_LIST_COMMAND)
                    .redirectErrorStream(true)
                    .start();
            process.waitFor();
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = is.read(buffer)) != -1) {
                output.append(new String(buffer, 0, count));
            }
            is.close();
        } catch (IOException e) {
            getLogger().error("Unable to process command [%s] mount | grep /dev/block/vold", e);
        } catch (InterruptedException e) {
            getLogger().error("[%s] process interrupted mount | grep /dev/block/vold", e);
        }

        // IO failures and interruptions are only logged above; an empty or missing listing then
        // becomes an SdCardException here.
        if (output.toString().trim().isEmpty()) {
            throw new SdCardException("[BaseSdCardManager][getExternalFilesDirs] no external storage found");
        }

        return parseMountFiles(output.toString().trim());
    }

    private static File[] parseMountFiles(String output) {
        final File[] result;

        // Both branches take the third field of each line split on single spaces. A line with
        // fewer than three fields throws ArrayIndexOutOfBoundsException. E.g. "/dev/block/vold/x
        // /storage/sdcard1 vfat rw" yields /storage/sdcard1.
        if (output.contains("\n")) {
            String[] mountPointLines = output.split("\n");
            result = new File[mountPointLines.length];
            for (int i = 0; i < mountPointLines.length; i++) {
                result[i] = toFile(mountPointLines[i].split(" ")[2]);
            }
        } else {
            result = new File[]{toFile(output.split(" ")[2])};
        }
        return result;
    }

    private static File toFile(String s) {
        return new File(s);
    }

    /**
     * Collects the path part before /Android of every mounted mount point,
     * followed by the external storage directory.
     *
     * @return the collected storage paths
     */
    public List<File> collectStoragePaths(List<MountPoint> mountPoints) throws SdCardException {
        // Cuts everything from the first "/Android" on, so
        // "/storage/sdcard1/Android/data/pkg/files" becomes "/storage/sdcard1", and a path without
        // it is kept whole. isMounted is checked against the full original path. The external
        // storage directory is always added last, even if it repeats an earlier entry.
        List<File> storagePathFiles = new ArrayList<>();

        for (MountPoint mp : mountPoints) {
            if (mp.getFile() != null) {
                String mpPath = mp.getFile().getPath().split("/Android")[0];
                if (isMounted(mp.getFile())) {
                    storagePathFiles.add(toFile(mpPath));
                }
            }
        }
        storagePathFiles.add(environment.getExternalStorageDir());
        return storagePathFiles;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected Object getStorageManagerObject() {
        return storageManager;
    }

    protected void setStorageManager(final Object storageManager) {
        this.storageManager = storageManager;
    }

    /**
     * Returns the live list, not a copy; the methods here iterate it directly.
     */
    protected List<MountPoint> mountPointList() {
        return mountPoints;
    }
}
