/*
 * Immutable envelope that the bus routes by target alone; receivers use matches, contains and
 * getBoolean to check the action and extras.
 */
package net.quaritor.mobicontrol.messagebus;

/**
 * A message on the bus: the target (destination) listeners subscribe to, an optional action
 * within it, and extras.
 */
public class Message2 {
    private final String target;
    private final String action;
    private final ContainerExtras extras;

    public Message2(final String target, final String action, final ContainerExtras extras) {
        this.target = target;
        this.action = action;
        this.extras = extras;
    }

    public static Message2 create(final String target) {
        // The action defaults to the empty string, so messages built by create never have a null
        // action.
        return create(target, "");
    }

    public static Message2 create(final String target, final String action) {
        return new Message2(target, action, new ContainerExtras());
    }

    public String getTarget() {
        return target;
    }

    public String getAction() {
        return action;
    }

    public ContainerExtras getExtras() {
        return extras;
    }

    /**
     * True when this message goes to the given target.
     */
    public boolean isAction(final String target) {
        // Compares only the target and ignores the action; the bus routes on this.
        return this.target.equals(target);
    }

    public boolean matches(final String target, final String action) {
        // Both values must be exactly equal, so a message created without an action matches only
        // an empty action.
        return isAction(target) && this.action.equals(action);
    }

    public boolean contains(final String key) {
        return extras.containsKey(key);
    }

    public boolean getBoolean(final String key) {
        return extras.getBoolean(key);
    }

    @Override
    public String toString() {
        // Example: target T, action A and extras {k=1} give "T/A {k=1}"; with an empty action the
        // result is "T {k=1}".
        return target + (action.isEmpty() ? "" : "/" + action) + " " + extras;
    }
}
