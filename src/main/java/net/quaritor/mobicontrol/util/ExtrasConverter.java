/*
 * Wraps an Android Bundle in the extras type that bus messages carry, by handing it to the
 * ContainerExtras constructor.
 */
package net.quaritor.mobicontrol.util;

import android.os.Bundle;

import net.quaritor.mobicontrol.messagebus.ContainerExtras;

/**
 * Turns Android extras into the extras a bus message carries.
 */
public final class ExtrasConverter {
    private ExtrasConverter() {
    }

    public static ContainerExtras fromBundle(final Bundle bundle) {
        return new ContainerExtras(bundle);
    }
}
