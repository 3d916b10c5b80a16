/*
 * Wraps one volume file and answers its state, availability, mounting and unmounting by passing
 * the request to the owning SdCardManager, so every query goes back to the manager rather than to
 * cached data. The only state kept here is the last state read by refreshState, which is used to
 * fire SdCardListener callbacks on changes.
 */
package net.quaritor.mobicontrol.sdcard;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * One storage volume known to a {@link SdCardManager}: its file, whether it is emulated and
 * removable, and its state as the manager reads it. Mount points order by path, so a volume nested
 * in another comes after it.
 */
public class MountPoint implements Comparable<MountPoint> {
    private static final String ANDROID_DIR = "/Android";

    private final SdCardManager manager;
    private final File file;
    private final boolean emulated;
    private final boolean removable;
    private final Logger logger;
    /**
     * Copy-on-write, so listeners may add or remove themselves while refreshState is calling them.
     */
    private final List<SdCardListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null until the first refreshState, and written only there.
     */
    private SdCardState lastState;

    public MountPoint(final SdCardManager manager, final File file, final boolean emulated, final boolean removable,
                      final Logger logger) {
        this.manager = manager;
        this.file = file;
        this.emulated = emulated;
        this.removable = removable;
        this.logger = logger;
    }

    public File getFile() {
        return file;
    }

    /**
     * The volume's root: the file's path before its /Android part (app files dirs lie below it).
     */
    public File getMountPath() {
        // split takes a regex, and "/Android" has no special characters.
        // "/storage/emulated/0/Android/data/p/files" gives "/storage/emulated/0", while a path
        // without "/Android" comes back whole.
        return new File(file.getPath().split(ANDROID_DIR)[0]);
    }

    public boolean isEmulated() {
        return emulated;
    }

    public boolean isRemovable() {
        return removable;
    }

    public SdCardState getState() throws SdCardException {
        return manager.getVolumeState(file);
    }

    public boolean isMounted() throws SdCardException {
        return getState() == SdCardState.SD_CARD_MOUNTED;
    }

    /**
     * Mounted and writable.
     */
    public boolean isAvailable() throws SdCardException {
        // Two manager calls; a volume that is mounted read-only is not available.
        return isMounted() && !manager.isReadOnly(file);
    }

    public SdCardResult mount() throws SdCardException {
        return manager.mountVolume(file);
    }

    public void unmount(final boolean forceStopUsers) throws SdCardException {
        manager.unmount(file, forceStopUsers);
    }

    public void addListener(final SdCardListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final SdCardListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads the state again and tells the listeners when it differs from the last one read here.
     */
    public void refreshState() {
        try {
            final SdCardState state = getState();
            final SdCardState oldState = lastState;
            lastState = state;
            // The first call only records the state; later calls fire only on a real change. For
            // example, MOUNTED then UNMOUNTED calls each listener with those two states.
            if (oldState != null && oldState != state) {
                for (final SdCardListener listener : listeners) {
                    listener.onStateChanged(this, oldState, state);
                }
            }
        } catch (SdCardException e) {
            // A failed read leaves lastState unchanged and tells no listener.
            logger.error(e, "[MountPoint][refreshState] %s", file);
        }
    }

    @Override
    public int compareTo(final MountPoint other) {
        // Plain string order, so "/storage" sorts before "/storage/sdcard1" because a prefix is
        // smaller.
        return file.getPath().compareTo(other.file.getPath());
    }

    @Override
    public String toString() {
        return file + (emulated ? " emulated" : "") + (removable ? " removable" : "");
    }
}
