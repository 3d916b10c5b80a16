/*
 * Receives one snapshot item's values; SnapshotProcessor calls add and logs a thrown
 * SnapshotException.
 */
package net.quaritor.mobicontrol.snapshot;

import net.quaritor.mobicontrol.util.KeyValueList;

/**
 * A kind of item the server pushes in a snapshot, bound by the item's name.
 */
public interface SnapshotItem {
    void add(KeyValueList item) throws SnapshotException;
}
