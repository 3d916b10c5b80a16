/*
 * Origin tag stored with each inventory entry as its integer value.
 */
package net.quaritor.mobicontrol.certificate;

/**
 * Who put a certificate on the device: the agent (MANAGED) or the device's own store (NATIVE).
 */
public enum CertificateOrigin {
    MANAGED(0),
    NATIVE(1);

    private final int value;

    CertificateOrigin(final int value) {
        this.value = value;
    }

    public Integer intValue() {
        return value;
    }

    /**
     * The origin of a stored value; an unknown value is MANAGED.
     */
    public static CertificateOrigin fromInt(final int value) {
        // Any value but 1 maps back to MANAGED, so 0, 7 and -1 all read as MANAGED.
        return value == NATIVE.value ? NATIVE : MANAGED;
    }
}
