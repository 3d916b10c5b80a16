/*
 * Options object passed to MessageBus.sendMessage; it has no state, so create always returns the
 * one shared instance.
 */
package net.quaritor.mobicontrol.messagebus;

/**
 * Delivery options of a sent message. The bus delivers every message synchronously, on the
 * sender's thread, so the default options are the only ones.
 */
public final class MessageFactory {
    private static final MessageFactory DEFAULT = new MessageFactory();

    private MessageFactory() { }

    public static MessageFactory create() {
        return DEFAULT;
    }
}
