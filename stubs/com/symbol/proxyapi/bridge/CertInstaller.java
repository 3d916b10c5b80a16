package com.symbol.proxyapi.bridge;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Zebra's certificate installer service (a vendor SDK, not served): one per device, its
 * CA certificates (in the "KeyStore" store) and client certificates kept in memory as DER by alias.
 * The service is ready unless the host takes it down; a service that is not ready answers nothing.
 */
public final class CertInstaller {
    private static final String KEY_STORE = "KeyStore";
    private static final Map<Context, CertInstaller> DEVICES = new HashMap<>();

    private final Map<String, byte[]> caCertificates = new LinkedHashMap<>();
    private final Map<String, byte[]> clientCertificates = new LinkedHashMap<>();
    private boolean serviceReady = true;

    private CertInstaller() { }

    /**
     * The service of the device the context belongs to; the stand-in binds at once, so the timeout
     * is not waited.
     */
    public static synchronized CertInstaller getInstanceBlocking(final Context context, final long timeoutMillis) {
        final Context device = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!DEVICES.containsKey(device)) {
            DEVICES.put(device, new CertInstaller());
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
     * Host side: a certificate installed on the device by other means; a CA certificate goes to the
     * "KeyStore" store, any other to the client certificates.
     */
    public synchronized void installCertificate(final String alias, final byte[] der) throws CertificateException {
        final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        (certificate.getBasicConstraints() >= 0 ? caCertificates : clientCertificates).put(alias, der.clone());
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
        return new ArrayList<>(clientCertificates.keySet());
    }

    public synchronized byte[] getClientCertificateInfo(final String alias) {
        checkReady();
        return clientCertificates.get(alias);
    }

    private Map<String, byte[]> caStore(final String keyStore) {
        checkReady();
        return KEY_STORE.equals(keyStore) ? caCertificates : new HashMap<String, byte[]>();
    }

    private void checkReady() {
        if (!serviceReady) {
            throw new IllegalStateException("certificate installer service is not bound");
        }
    }
}
