package net.quaritor.enterprise.service;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the device's enterprise service (a system component of managed devices, not served)
 * as far as its certificate store goes: the device's one keystore, in memory, keyed by alias (the
 * type each entry was installed as, and its certificate); Zebra's installer service stand-in reads
 * the same keystore. It checks what it is given as the device does: a CERT must parse as X.509, a
 * PKCS12 must open with its password.
 */
public final class EnterpriseCertificateService {
    private static final Map<Context, EnterpriseCertificateService> DEVICES = new HashMap<>();

    private final Map<String, String> installed = new HashMap<>();
    private final Map<String, X509Certificate> certificates = new LinkedHashMap<>();

    private EnterpriseCertificateService() { }

    /**
     * The service of the device the context belongs to.
     */
    public static synchronized EnterpriseCertificateService bind(final Context context) {
        final Context device = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!DEVICES.containsKey(device)) {
            DEVICES.put(device, new EnterpriseCertificateService());
        }
        return DEVICES.get(device);
    }

    /**
     * Installs under the alias, replacing what it held; a PKCS12 keeps its first entry's certificate.
     *
     * @throws IllegalArgumentException for an unknown type or data the type does not fit
     */
    public synchronized boolean installCertificate(final String type, final byte[] data, final String password, final String alias) {
        final String kind = type.toUpperCase(Locale.US);
        X509Certificate certificate = null;
        try {
            if ("CERT".equals(kind)) {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
            } else if ("PKCS12".equals(kind)) {
                final KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
                final Enumeration<String> entries = keyStore.aliases();
                certificate = entries.hasMoreElements() ? (X509Certificate) keyStore.getCertificate(entries.nextElement()) : null;
            } else {
                throw new IllegalArgumentException("unknown certificate type " + type);
            }
        } catch (java.security.GeneralSecurityException | java.io.IOException e) {
            throw new IllegalArgumentException("rejected " + type + " " + alias, e);
        }
        installed.put(alias, kind);
        certificates.put(alias, certificate);
        return true;
    }

    /**
     * False when nothing of this type is installed under the alias.
     */
    public synchronized boolean removeCertificate(final String type, final String alias) {
        if (!type.toUpperCase(Locale.US).equals(installed.get(alias))) {
            return false;
        }
        installed.remove(alias);
        certificates.remove(alias);
        return true;
    }

    public synchronized boolean isCertificateInstalled(final String alias) {
        return installed.containsKey(alias);
    }

    /**
     * The keystore's certificates by alias, in the order they were installed (null for a PKCS12
     * without one).
     */
    public synchronized Map<String, X509Certificate> getCertificates() {
        return new LinkedHashMap<>(certificates);
    }
}
