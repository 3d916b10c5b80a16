/*
 * MountPoint.isMounted is true only for SD_CARD_MOUNTED, and MountCommand counts that value too.
 */
package net.quaritor.mobicontrol.sdcard;

/**
 * The state of a storage volume, as {@link BaseSdCardManager#parseState(String)} reads it.
 */
public enum SdCardState {
    SD_CARD_MOUNTED,
    SD_CARD_UNMOUNTED,
    SD_CARD_REMOVED,
    SD_CARD_USB_SHARED,
    SD_CARD_UNKNOWN
}
