/*
 * Holds the integer id the device assigned to a container; the value never changes after
 * construction.
 */
package net.quaritor.mobicontrol.knox.container;

/**
 * A Knox container, known by the id the device gave it.
 */
public class KnoxContainer {
    private final int nativeId;

    public KnoxContainer(final int nativeId) {
        this.nativeId = nativeId;
    }

    public int getNativeId() {
        return nativeId;
    }
}
