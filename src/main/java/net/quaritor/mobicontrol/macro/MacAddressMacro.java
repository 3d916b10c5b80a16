/*
 * Macro named mac holding a cached address. The address starts as empty text and is replaced from
 * device info each time a network-changed message arrives, so getValue returns empty text until
 * the first such message.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.device.DeviceInfo;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.ReceiverException;

@IntentFilterSpec(@IntentAction(ReceiverMacro.NETWORK_CHANGED))
class MacAddressMacro extends ReceiverMacro {

    private final DeviceInfo deviceInfo;
    private String macAddress;

    @Inject
    MacAddressMacro(final DeviceInfo deviceInfo) {
        super("mac");
        this.deviceInfo = deviceInfo;
        this.macAddress = "";
    }

    @Override
    public String getValue() {
        return macAddress;
    }

    @Override
    public void receive(Message2 message) throws ReceiverException {
        // Runs on each network-changed message; getValue reads only this stored copy.
        macAddress = deviceInfo.getMacAddress();
    }
}
