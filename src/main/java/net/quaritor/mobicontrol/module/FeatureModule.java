/*
 * Base for the app's Guice modules, giving subclasses the shared multibinder maps that feature
 * modules add entries to. Each getter creates a MapBinder for its key and value types, and Guice
 * merges all such calls from all installed modules into one map, so calling a getter more than
 * once is harmless.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;

import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.pendingaction.PendingActionWorker;
import net.quaritor.mobicontrol.pendingaction.fragment.PendingActionFragment;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.snapshot.SnapshotItem;

/**
 * A module of one feature, with the maps it adds to: script commands and apply handlers by name,
 * snapshot items by name, and pending-action workers by action type.
 */
public abstract class FeatureModule extends AbstractModule {
    /**
     * Name qualifier that keeps the map of apply handlers apart from the plain script command map,
     * which has the same key and value types.
     */
    public static final String APPLY_COMMANDS = "apply";

    protected MapBinder<String, ScriptCommand> getScriptCommandBinder() {
        // Unqualified, unlike getApplyCommandBinder; if two modules add the same key, injector
        // creation fails unless duplicates are permitted.
        return MapBinder.newMapBinder(binder(), String.class, ScriptCommand.class);
    }

    protected MapBinder<String, ScriptCommand> getApplyCommandBinder() {
        return MapBinder.newMapBinder(binder(), String.class, ScriptCommand.class, Names.named(APPLY_COMMANDS));
    }

    protected MapBinder<String, SnapshotItem> getSnapshotItemBinder() {
        return MapBinder.newMapBinder(binder(), String.class, SnapshotItem.class);
    }

    protected MapBinder<PendingActionType, PendingActionWorker> getPendingActionWorkerBinder() {
        return MapBinder.newMapBinder(binder(), PendingActionType.class, PendingActionWorker.class);
    }

    /**
     * The screen parts MainActivity shows for pending actions, by the id their PendingAction names.
     */
    protected MapBinder<String, PendingActionFragment> getPendingActionFragmentBinder() {
        return MapBinder.newMapBinder(binder(), String.class, PendingActionFragment.class);
    }
}
