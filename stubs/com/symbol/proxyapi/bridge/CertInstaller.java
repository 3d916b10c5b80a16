package com.symbol.proxyapi.bridge;

import android.content.Context;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.quaritor.enterprise.service.EnterpriseCertificateService;

/**
 * Stand-in for Zebra's certificate installer service (a vendor SDK, not served): one per device, it
 * reads the device's one keystore (the enterprise service stand-in's), its CA certificates as the
 * "KeyStore" store and any other as client certificates, as DER by alias. The service is ready
 * unless the host takes it down; a service that is not ready answers nothing.
 */
public final class CertInstaller {
    private static final String KEY_STORE = "KeyStore";
    private static final Map<Context, CertInstaller> DEVICES = new HashMap<>();

    private final EnterpriseCertificateService keystore;
    private boolean serviceReady = true;

    private CertInstaller(final Context device) {
        keystore = EnterpriseCertificateService.bind(device);
    }

    /**
     * The service of the device the context belongs to; the stand-in binds at once, so the timeout
     * is not waited.
     */
    public static synchronized CertInstaller getInstanceBlocking(final Context context, final long timeoutMillis) {
        final Context device = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!DEVICES.containsKey(device)) {
            DEVICES.put(device, new CertInstaller(device));
        }
        return DEVICES.get(device);
    }

    /**
     * Host side: the service goes down (false) or comes back.
     */
    public synchronized void setServiceReady(final boolean ready) {
        serviceReady = ready;
    }

    /**
     * Host side: a certificate installed on the device by other means, into the device's keystore.
     */
    public synchronized void installCertificate(final String alias, final byte[] der) throws CertificateException {
        try {
            keystore.installCertificate("CERT", der, "", alias);
        } catch (IllegalArgumentException e) {
            throw new CertificateException(e);
        }
    }

    public synchronized boolean isServiceReady() {
        return serviceReady;
    }

    public synchronized List<String> getCACertificateList(final String keyStore) {
        return new ArrayList<>(caStore(keyStore).keySet());
    }

    public synchronized byte[] getCACertificateInfo(final String alias, final String keyStore) {
        return caStore(keyStore).get(alias);
    }

    public synchronized List<String> getClientCertificateList() {
        checkReady();
        return new ArrayList<>(certificates(false).keySet());
    }

    public synchronized byte[] getClientCertificateInfo(final String alias) {
        checkReady();
        return certificates(false).get(alias);
    }

    private Map<String, byte[]> caStore(final String keyStore) {
        checkReady();
        return KEY_STORE.equals(keyStore) ? certificates(true) : new HashMap<String, byte[]>();
    }

    private void checkReady() {
        if (!serviceReady) {
            throw new IllegalStateException("certificate installer service is not bound");
        }
    }

    /**
     * The keystore's CA certificates (true) or the others, as DER by alias.
     */
    private Map<String, byte[]> certificates(final boolean ca) {
        final Map<String, byte[]> found = new LinkedHashMap<>();
        for (final Map.Entry<String, X509Certificate> entry : keystore.getCertificates().entrySet()) {
            if (entry.getValue() != null && (entry.getValue().getBasicConstraints() >= 0) == ca) {
                try {
                    found.put(entry.getKey(), entry.getValue().getEncoded());
                } catch (CertificateEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return found;
    }
}
