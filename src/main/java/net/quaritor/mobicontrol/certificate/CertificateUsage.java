/*
 * Usage codes that certificates are stored and installed with; the explicit integer, not the
 * ordinal, is the stored form, so reordering the constants keeps stored values valid.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.common.base.Optional;

/**
 * What an installed certificate serves, with its stored value.
 */
public enum CertificateUsage {
    USAGE_VPN_AND_APPS(0),
    USAGE_WIFI(1),
    USAGE_EMAIL(2);

    private final int value;

    CertificateUsage(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The usage of a stored value; absent for null or an unknown value.
     */
    public static Optional<CertificateUsage> fromInteger(final Integer value) {
        // A linear scan over the constants: 1 gives USAGE_WIFI, 3 gives absent.
        if (value != null) {
            for (final CertificateUsage usage : values()) {
                if (usage.value == value) {
                    return Optional.of(usage);
                }
            }
        }
        return Optional.absent();
    }
}
