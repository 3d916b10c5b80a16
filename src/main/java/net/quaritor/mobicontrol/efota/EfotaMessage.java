/*
 * Holds one E-FOTA result report: a log text, a severity and an event type, filled through setters
 * and read back when the result handler builds its notify payload.
 */
package net.quaritor.mobicontrol.efota;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.ds.message.MessageSeverity;

public class EfotaMessage {
    private String log;
    /**
     * Severity of the report, despite the field and getter being named type.
     */
    private MessageSeverity type;
    private MessageType event;

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public MessageSeverity getType() {
        return type;
    }

    public void setType(MessageSeverity type) {
        this.type = type;
    }

    public MessageType getEvent() {
        return event;
    }

    public void setEvent(MessageType event) {
        this.event = event;
    }
}
