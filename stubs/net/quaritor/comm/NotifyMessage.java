package net.quaritor.comm;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.KeyValueList;

/**
 * Stand-in for the comm library's notify message (the maker's library, not served): a typed
 * payload the device sends the server under its serial number.
 */
public class NotifyMessage {
    private final String deviceId;
    private final KeyValueList payload;
    private final NotifyType type;

    public NotifyMessage(final Logger logger, final String deviceId, final KeyValueList payload, final NotifyType type) {
        this.deviceId = deviceId;
        this.payload = payload;
        this.type = type;
        logger.debug("[NotifyMessage][NotifyMessage] %s for %s", type, deviceId);
    }

    @Override
    public String toString() {
        return "type=" + type + " device=" + deviceId + ": " + payload;
    }
}
