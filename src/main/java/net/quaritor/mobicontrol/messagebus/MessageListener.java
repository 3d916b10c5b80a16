/*
 * Receives every message sent to its targets; the bus logs any ReceiverException it throws.
 */
package net.quaritor.mobicontrol.messagebus;

/**
 * A listener subscribed, by its class-level {@link IntentFilterSpec}, to the targets it names.
 */
public interface MessageListener {
    void receive(Message2 message) throws ReceiverException;
}
