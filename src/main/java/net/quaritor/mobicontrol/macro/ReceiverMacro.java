/*
 * Base for macros that must be registered on the message bus as listeners, so their value is
 * updated by received messages instead of being computed on each call.
 */
package net.quaritor.mobicontrol.macro;

import net.quaritor.mobicontrol.messagebus.MessageListener;

/**
 * A macro whose value is refreshed by a bus message rather than read on each call.
 */
public abstract class ReceiverMacro extends Macro implements MessageListener {
    /**
     * The message the device sends when its network connection changes.
     */
    public static final String NETWORK_CHANGED = "net.quaritor.mobicontrol.BroadcastReceiver.CONNECTIVITY_CHANGE";

    protected ReceiverMacro(final String name) {
        super(name);
    }
}
