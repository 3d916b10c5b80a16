/*
 * Wraps an Android Bundle as the extras of a message and passes reads straight through; the
 * no-argument constructor starts with an empty bundle.
 */
package net.quaritor.mobicontrol.messagebus;

import android.os.Bundle;

/**
 * The extras a message carries, by key.
 */
public class ContainerExtras {
    private final Bundle bundle;

    public ContainerExtras() {
        this(new Bundle());
    }

    public ContainerExtras(final Bundle bundle) {
        this.bundle = bundle;
    }

    public boolean containsKey(final String key) {
        return bundle.containsKey(key);
    }

    public int getInt(final String key, final int defaultValue) {
        return bundle.getInt(key, defaultValue);
    }

    public boolean getBoolean(final String key) {
        // An absent key reads as false, as Bundle.getBoolean does.
        return bundle.getBoolean(key);
    }

    public String getString(final String key) {
        // Returns null when the key is absent.
        return bundle.getString(key);
    }

    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder("{");
        for (final String key : bundle.keySet()) {
            // The separator is added only once something follows the opening brace, so keys a=1
            // and b=x give {a=1, b=x}; the order follows the bundle's key set.
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }
}
