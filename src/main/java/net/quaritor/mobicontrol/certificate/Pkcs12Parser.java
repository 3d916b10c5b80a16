/*
 * Opens a PKCS12 bundle once, in the constructor, and keeps the first entry that holds both a
 * private key and a certificate, along with that entry's chain. The getters then serve encoded
 * forms of what was found without touching the key store again. A bundle without such an entry
 * still constructs but reports isValid() false, and its getters return null or an empty chain.
 * launchInstallation does not depend on any parsed state; it hands raw bundle data to the system
 * installer.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Collections;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Reads a PKCS12 bundle: its private key, its certificate and the certificate chain.
 */
public class Pkcs12Parser {
    /**
     * A shared empty array, so the chain field is never null.
     */
    private static final Certificate[] NO_CHAIN = new Certificate[0];

    private final CertificateKeyBundle bundle;
    private final Certificate[] chain;

    /**
     * @throws CertificateException when the data is no PKCS12 bundle or the password is wrong
     */
    public Pkcs12Parser(final Logger logger, final ByteBuffer data, final String password) throws CertificateException {
        // Consumes the buffer's remaining bytes; its position ends at its limit, so the same
        // buffer cannot be parsed again without rewinding.
        final byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        try {
            final KeyStore keyStore = CertificateUtils.loadPkcs12(bytes, password);
            CertificateKeyBundle keyBundle = null;
            Certificate[] keyChain = NO_CHAIN;
            for (final String alias : Collections.list(keyStore.aliases())) {
                // The key is read with the store password, so a key with its own separate password
                // throws here and the whole bundle is rejected.
                final Key key = keyStore.getKey(alias, password == null ? new char[0] : password.toCharArray());
                // Trusted-certificate entries give no private key and are skipped; the first key
                // entry with a certificate ends the search.
                if (key instanceof PrivateKey && keyStore.getCertificate(alias) != null) {
                    final Certificate certificate = keyStore.getCertificate(alias);
                    keyBundle = new CertificateKeyBundle(certificate.getPublicKey(), (PrivateKey) key, certificate);
                    keyChain = keyStore.getCertificateChain(alias);
                    break;
                }
            }
            bundle = keyBundle;
            // getCertificateChain can return null for an entry without a chain; the empty chain
            // replaces it.
            chain = keyChain == null ? NO_CHAIN : keyChain;
        } catch (GeneralSecurityException | IOException e) {
            // Key store and I/O failures are both logged and rethrown as CertificateException,
            // with the original as cause.
            logger.warn("[Pkcs12Parser][Pkcs12Parser] not a readable PKCS12: %s", e.getMessage());
            throw new CertificateException(e);
        }
    }

    /**
     * True when the bundle holds a private key with its certificate.
     */
    public boolean isValid() {
        return bundle != null;
    }

    public Certificate[] getCertificateChain() {
        // Returns a copy, so callers cannot change the parser's chain.
        return chain.clone();
    }

    public PrivateKey getPrivateKey() {
        return bundle == null ? null : bundle.getPrivateKey();
    }

    /**
     * The key's certificate, DER encoded; null when the bundle holds none.
     */
    public byte[] getCertificateData() {
        try {
            return bundle == null ? null : bundle.getCertificate().getEncoded();
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    /**
     * The private key, encoded (PKCS#8); null when the bundle holds none.
     */
    public byte[] getPrivateKeyData() {
        return bundle == null ? null : bundle.getPrivateKeyEncoded();
    }

    /**
     * An alias the key stores accept: letters, digits, '.', '-' and '_' only.
     */
    public static String normalizeAlias(final String alias) {
        // Example: " my cert@home " becomes "my_cert_home": trimmed, and each disallowed character
        // turned into one underscore.
        return alias == null ? null : alias.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Opens the system's certificate installer for the named bundle, handing it the bundle's data.
     * The user types the password there.
     */
    public static void launchInstallation(final Context context, final String name, final byte[] pkcs12) {
        final Intent intent = KeyChain.createInstallIntent();
        intent.putExtra(KeyChain.EXTRA_NAME, name);
        intent.putExtra(KeyChain.EXTRA_PKCS12, pkcs12);
        // Starting an activity from a context that is not an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
