/*
 * Builds a firmware version string from three system properties, PDA, CSC and modem, joined by
 * slashes in that order; a missing property leaves its segment empty, e.g. "//" when none are set.
 */
package net.quaritor.mobicontrol.efota;

import net.quaritor.mobicontrol.util.SystemPropertyReader;

/** helper to get current device firmware version */
public final class DeviceVersion {

    private DeviceVersion() {
    }

    public static String getFirmwareVersion() {
        final String pdaVersion = SystemPropertyReader.read("ro.build.PDA").or("");
        final String modemVersion = SystemPropertyReader.read("ril.sw_ver").or("");
        final String cscVersion = SystemPropertyReader.read("ril.official_cscver").or("");
        return pdaVersion + "/" + cscVersion + "/" + modemVersion;
    }
}
