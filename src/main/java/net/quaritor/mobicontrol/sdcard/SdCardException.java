/*
 * Checked exception thrown by every SdCardManager method and by the MountPoint calls that pass
 * through to them; MountCommand reports its message on failure.
 */
package net.quaritor.mobicontrol.sdcard;

/**
 * A storage volume could not be listed, read or changed.
 */
public class SdCardException extends Exception {
    public SdCardException(final String message) {
        super(message);
    }

    public SdCardException(final Throwable cause) {
        super(cause);
    }

    public SdCardException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
