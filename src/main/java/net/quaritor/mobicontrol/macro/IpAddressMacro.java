/*
 * Macro named ip holding a cached address. The address starts as empty text and is replaced with
 * getIpAddress(0) each time a network-changed message arrives, so getValue returns empty text
 * until the first such message.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.device.DeviceInfo;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.ReceiverException;

@IntentFilterSpec(@IntentAction(ReceiverMacro.NETWORK_CHANGED))
public class IpAddressMacro extends ReceiverMacro {
    private final DeviceInfo deviceInfo;

    private String ipAddress;

    @Inject
    public IpAddressMacro(final DeviceInfo deviceInfo) {
        super("ip");
        this.deviceInfo = deviceInfo;
        this.ipAddress = "";
    }

    @Override
    public String getValue() {
        return ipAddress;
    }

    @Override
    public void receive(Message2 message) throws ReceiverException {
        // Runs on each network-changed message; getValue reads only this stored copy.
        ipAddress = deviceInfo.getIpAddress(0);
    }
}
