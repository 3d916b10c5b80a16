/*
 * Macro named imsi that asks the hardware info for the IMSI on each request; nothing is cached, so
 * each read reflects what the hardware info returns then.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.hardware.HardwareInfo;

import org.jetbrains.annotations.NotNull;

public class ImsiMacro extends Macro {
    private final HardwareInfo hardwareInfo;

    @Inject
    public ImsiMacro(@NotNull final HardwareInfo hardwareInfo) {
        super("imsi");
        this.hardwareInfo = hardwareInfo;
    }

    @Override
    public String getValue() {
        return hardwareInfo.getImsi();
    }
}
