/*
 * Binary Base64 over Android's Base64: encoding never wraps lines, and decoding reports failure as
 * absent.
 */
package net.quaritor.mobicontrol.util;

import android.util.Base64;

import com.google.common.base.Optional;

/**
 * Base64 of binary data, on one line.
 */
public final class Base64Utils {
    private Base64Utils() { }

    public static String encode(final byte[] data) {
        // NO_WRAP keeps the output on one line; DEFAULT would break long output into lines of 76
        // characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The decoded bytes; absent for null, empty or malformed text.
     */
    public static Optional<byte[]> decode(final String encoded) {
        // Checked first because decoding "" would succeed with an empty array, which is reported
        // as absent here instead.
        if (encoded == null || encoded.isEmpty()) {
            return Optional.absent();
        }
        try {
            return Optional.of(Base64.decode(encoded, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return Optional.absent();
        }
    }
}
