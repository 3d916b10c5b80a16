/*
 * Macro named imei that asks the hardware info for the IMEI on each request; nothing is cached.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.hardware.HardwareInfo;

class ImeiMacro extends Macro {

    private final HardwareInfo hardwareInfo;

    @Inject
    public ImeiMacro(final HardwareInfo hardwareInfo) {
        super("imei");
        this.hardwareInfo = hardwareInfo;
    }

    @Override
    public String getValue() {
        return hardwareInfo.getImei();
    }
}
