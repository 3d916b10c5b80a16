/*
 * Keys of PendingActionManager's worker map; a type runs only when it has a bound worker.
 */
package net.quaritor.mobicontrol.pendingaction;

/**
 * The kinds of work that wait for the user.
 */
public enum PendingActionType {
    INSTALL_CERTIFICATE,
    CREDENTIAL_STORAGE_UNLOCK
}
