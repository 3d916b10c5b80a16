/*
 * Text-level Base64 and hashing over UTF-8, built on Android's Base64 and on Base64Utils; a failed
 * decode comes back as null rather than an exception.
 */
package net.quaritor.mobicontrol.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base64 of text, and the SHA-1 password hash kept in settings.
 */
public final class Base64Codec {
    private static final String CHARSET = "UTF-8";

    private Base64Codec() { }

    /**
     * The Base64 form of the SHA-1 digest of the text's UTF-8 bytes.
     */
    public static String hash(final String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The 20-byte digest always encodes to 28 characters on one line, the last one being
        // padding.
        return Base64Utils.encode(MessageDigest.getInstance("SHA-1").digest(text.getBytes(CHARSET)));
    }

    /**
     * The UTF-8 text that the Base64 string encodes, or null when it is not Base64.
     */
    public static String decode(final String encoded) {
        try {
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which ends as
            // null here.
            return new String(Base64.decode(encoded, Base64.DEFAULT), CHARSET);
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return null;
        }
    }

    public static boolean isEmpty(final CharSequence text) {
        return text == null || text.length() == 0;
    }
}
