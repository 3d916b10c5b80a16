/*
 * Maps a manufacturer string to one of five vendors by substring checks.
 */
package net.quaritor.mobicontrol.platform;

import java.util.Locale;

/**
 * The device's maker, as far as the agent's feature modules tell them apart.
 */
public enum Vendor {
    GENERIC,
    GOOGLE,
    SAMSUNG,
    SONY,
    ZEBRA;

    /**
     * The vendor of a Build.MANUFACTURER value; an unknown maker is GENERIC.
     */
    public static Vendor fromManufacturer(final String manufacturer) {
        // Lowercasing with Locale.US keeps the match independent of the device's default locale; a
        // null manufacturer matches nothing and gives GENERIC.
        final String maker = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.US);
        // Checks run in this order, so a string naming two makers takes the first match; a maker
        // containing "symbol" also maps to ZEBRA.
        if (maker.contains("samsung")) {
            return SAMSUNG;
        } else if (maker.contains("sony")) {
            return SONY;
        } else if (maker.contains("zebra") || maker.contains("symbol")) {
            return ZEBRA;
        } else if (maker.contains("google")) {
            return GOOGLE;
        }
        return GENERIC;
    }
}
