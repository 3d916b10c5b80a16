/*
 * Run by PendingActionManager.execute, which gets it from the Provider bound to the action's type.
 */
package net.quaritor.mobicontrol.pendingaction;

/**
 * Does the work of a pending action when the user taps it.
 */
public interface PendingActionWorker {
    void execute();
}
