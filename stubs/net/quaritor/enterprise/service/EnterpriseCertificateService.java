package net.quaritor.enterprise.service;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the device's enterprise service (a system component of managed devices, not served)
 * as far as its certificate store goes: one in-memory store per device, keyed by alias. It checks
 * what it is given as the device does: a CERT must parse as X.509, a PKCS12 must open with its
 * password.
 */
public final class EnterpriseCertificateService {
    private static final Map<Context, EnterpriseCertificateService> DEVICES = new HashMap<>();

    private final Map<String, String> installed = new HashMap<>();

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
     * Installs under the alias, replacing what it held.
     *
     * @throws IllegalArgumentException for an unknown type or data the type does not fit
     */
    public synchronized boolean installCertificate(final String type, final byte[] data, final String password, final String alias) {
        final String kind = type.toUpperCase(Locale.US);
        try {
            if ("CERT".equals(kind)) {
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
            } else if ("PKCS12".equals(kind)) {
                KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
            } else {
                throw new IllegalArgumentException("unknown certificate type " + type);
            }
        } catch (java.security.GeneralSecurityException | java.io.IOException e) {
            throw new IllegalArgumentException("rejected " + type + " " + alias, e);
        }
        installed.put(alias, kind);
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
        return true;
    }

    public synchronized boolean isCertificateInstalled(final String alias) {
        return installed.containsKey(alias);
    }
}
