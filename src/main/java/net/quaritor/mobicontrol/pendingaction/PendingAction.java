/*
 * Immutable value for one waiting action; PendingActionManager keeps these in its list, logs them
 * through toString and picks a worker by getType.
 */
package net.quaritor.mobicontrol.pendingaction;

/**
 * Work that waits for the user, shown on the agent's screen with its title and detail.
 */
public class PendingAction {
    /**
     * There is no equals override, so the manager's removeAll matches these by identity.
     */
    private final PendingActionType type;
    private final String title;
    private final String detail;

    public PendingAction(final PendingActionType type, final String title, final String detail) {
        this.type = type;
        this.title = title;
        this.detail = detail;
    }

    public PendingActionType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Only type and title appear here, so the manager's log lines never carry the detail text.
     */
    @Override
    public String toString() {
        return type + ": " + title;
    }
}
