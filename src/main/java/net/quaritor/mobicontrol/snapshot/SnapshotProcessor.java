/*
 * Dispatches pushed snapshot items by name through an injected map of providers, and turns each
 * failure into a logged false result instead of an exception.
 */
package net.quaritor.mobicontrol.snapshot;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Map;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.KeyValueList;

/**
 * Hands each item of a snapshot the server pushes to the snapshot item bound under the item's name.
 */
public class SnapshotProcessor {
    private final Map<String, Provider<SnapshotItem>> items;
    private final Logger logger;

    @Inject
    public SnapshotProcessor(final Map<String, Provider<SnapshotItem>> items, final Logger logger) {
        this.items = items;
        this.logger = logger;
    }

    /**
     * False when no item is bound under the name or the bound item rejects the values.
     */
    public boolean add(final String name, final KeyValueList values) {
        final Provider<SnapshotItem> item = items.get(name);
        if (item == null) {
            logger.warn("[SnapshotProcessor][add] No snapshot item '%s'", name);
            return false;
        }
        try {
            // The provider is asked for an item on every call. Only SnapshotException is caught;
            // any other exception from the item reaches the caller.
            item.get().add(values);
            return true;
        } catch (SnapshotException e) {
            // The log line includes every value of the rejected item, through
            // KeyValueList.toString.
            logger.error(e, "[SnapshotProcessor][add] '%s' rejected %s", name, values);
            return false;
        }
    }
}
