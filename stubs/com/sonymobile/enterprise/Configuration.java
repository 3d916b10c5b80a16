package com.sonymobile.enterprise;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Stand-in for Sony's enterprise SDK configuration (a vendor SDK, not served) as far as its
 * certificate calls go: the device's certificate names kept in memory by scope (0 CA certificates,
 * 1 private keys, 2 user certificates) and usage (0 VPN and apps, 1 Wi-Fi, 2 email). Installs
 * return 0, -1 for data that does not open, -2 while the keystore is locked (no secure lock screen).
 */
@Singleton
public class Configuration {
    private static final int SCOPE_CA_CERTIFICATE = 0;
    private static final int SCOPE_PRIVATE_KEY = 1;
    private static final int SCOPE_USER_CERTIFICATE = 2;
    private static String deviceVersion;

    private final Map<String, Set<String>> installed = new HashMap<>();
    private final KeyguardManager keyguard;

    @Inject
    public Configuration(final Context context) {
        keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * Host side: the SDK's API version the simulated device offers, such as "7.1".
     */
    public static void setDeviceVersion(final String version) {
        deviceVersion = version;
    }

    /**
     * The SDK's API version, or null on a device without it.
     */
    public String getVersion() {
        return deviceVersion;
    }

    /**
     * Installs a CA certificate under its subject's common name.
     */
    public synchronized int installCertFromDer(final ComponentName admin, final byte[] der, final int usage) {
        if (!keyguard.isDeviceSecure()) {
            return -2;
        }
        try {
            final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            for (final Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    store(SCOPE_CA_CERTIFICATE, usage).add(rdn.getValue().toString());
                    return 0;
                }
            }
        } catch (final Exception e) {
            return -1;
        }
        return -1;
    }

    /**
     * Installs the user certificate and its private key under the alias.
     */
    public synchronized int installCertFromPkcs12(final ComponentName admin, final byte[] pkcs12, final String alias,
                                                  final String password, final int usage) {
        if (!keyguard.isDeviceSecure()) {
            return -2;
        }
        try {
            KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(pkcs12), password == null ? new char[0] : password.toCharArray());
        } catch (final Exception e) {
            return -1;
        }
        store(SCOPE_USER_CERTIFICATE, usage).add(alias);
        store(SCOPE_PRIVATE_KEY, usage).add(alias);
        return 0;
    }

    /**
     * False when the scope holds nothing of that name for the usage.
     */
    public synchronized boolean removeCertificate(final ComponentName admin, final int scope, final int usage, final String name) {
        return store(scope, usage).remove(name);
    }

    public synchronized List<String> listCertificates(final int scope, final int usage) {
        return new ArrayList<>(store(scope, usage));
    }

    private Set<String> store(final int scope, final int usage) {
        final String key = scope + "/" + usage;
        if (!installed.containsKey(key)) {
            installed.put(key, new LinkedHashSet<String>());
        }
        return installed.get(key);
    }
}
