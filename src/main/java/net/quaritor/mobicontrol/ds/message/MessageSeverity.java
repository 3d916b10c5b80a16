/*
 * Each severity carries the integer sent to the server, from INFO 0 up to ERROR 2, and toInt
 * returns it.
 */
package net.quaritor.mobicontrol.ds.message;

/**
 * Severity of a message sent to the deployment server, with its wire value.
 */
public enum MessageSeverity {
    INFO(0),
    WARN(1),
    ERROR(2);

    private final int value;

    MessageSeverity(final int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
}
