/*
 * Checked error a snapshot item throws when it can't take an item's values.
 */
package net.quaritor.mobicontrol.snapshot;

public class SnapshotException extends Exception {
    public SnapshotException(final String message) {
        super(message);
    }
}
