/*
 * Immutable value for a server message. It is built only through the create factories, because the
 * constructor is private.
 */
package net.quaritor.mobicontrol.ds.message;

import net.quaritor.comm.MessageType;

/**
 * A message for the deployment server: its text, type and severity.
 */
public class DsMessage {
    private final String text;
    private final MessageType type;
    private final MessageSeverity severity;

    private DsMessage(final String text, final MessageType type, final MessageSeverity severity) {
        this.text = text;
        this.type = type;
        this.severity = severity;
    }

    public static DsMessage create(final String text, final MessageType type) {
        // A message created without a severity is INFO.
        return create(text, type, MessageSeverity.INFO);
    }

    public static DsMessage create(final String text, final MessageType type, final MessageSeverity severity) {
        return new DsMessage(text, type, severity);
    }

    public String getText() {
        return text;
    }

    public MessageType getType() {
        return type;
    }

    public MessageSeverity getSeverity() {
        // The severity's number on the wire comes from MessageSeverity.toInt.
        return severity;
    }
}
