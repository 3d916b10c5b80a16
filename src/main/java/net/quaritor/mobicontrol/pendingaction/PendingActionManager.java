/*
 * Holds the agent's pending actions in one shared, thread-safe list and runs the worker bound to
 * an action's type. Actions enter through add and are read as copies through getAll and
 * getPendingActionsByType. They leave only through deleteByType; execute does not remove the
 * tapped action. Workers come from a type-to-Provider map that Guice injects, so each execute asks
 * the provider for its worker instance.
 */
package net.quaritor.mobicontrol.pendingaction;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * The pending actions the agent shows the user; tapping one runs the worker bound for its type.
 */
@Singleton
public class PendingActionManager {
    /**
     * Copy-on-write, so readers can iterate while another thread adds or deletes; add keeps
     * duplicates.
     */
    private final List<PendingAction> actions = new CopyOnWriteArrayList<>();
    private final Map<PendingActionType, Provider<PendingActionWorker>> workers;
    private final Logger logger;

    @Inject
    public PendingActionManager(final Map<PendingActionType, Provider<PendingActionWorker>> workers, final Logger logger) {
        this.workers = workers;
        this.logger = logger;
    }

    public void add(final PendingAction action) {
        actions.add(action);
        logger.info("[PendingActionManager][add] %s", action);
    }

    public List<PendingAction> getAll() {
        // A snapshot copy, so callers can't change the manager's list through it.
        return new ArrayList<>(actions);
    }

    public List<PendingAction> getPendingActionsByType(final PendingActionType type) {
        final List<PendingAction> found = new ArrayList<>();
        for (final PendingAction action : actions) {
            if (action.getType() == type) {
                found.add(action);
            }
        }
        return found;
    }

    public void deleteByType(final PendingActionType type) {
        final List<PendingAction> found = getPendingActionsByType(type);
        // removeAll with the found list drops every matching instance, duplicates included, and
        // nothing else.
        actions.removeAll(found);
        if (!found.isEmpty()) {
            logger.info("[PendingActionManager][deleteByType] %s", type);
        }
    }

    /**
     * The user tapped the action: its type's worker runs; a type without a worker is logged.
     */
    public void execute(final PendingAction action) {
        // A type with no binding in the map gives null here; either way the action stays in the
        // list.
        final Provider<PendingActionWorker> worker = workers.get(action.getType());
        if (worker == null) {
            logger.warn("[PendingActionManager][execute] No worker for %s", action.getType());
            return;
        }
        worker.get().execute();
    }
}
