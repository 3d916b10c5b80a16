/*
 * Registered on a MountPoint, which calls it from refreshState with the old and new state.
 */
package net.quaritor.mobicontrol.sdcard;

/**
 * Told when a mount point's state changes.
 */
public interface SdCardListener {
    void onStateChanged(MountPoint mountPoint, SdCardState oldState, SdCardState newState);
}
