package android.app.enterprise;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;

/**
 * Stand-in for Samsung's certificate entry (the vendor SDK, not served): one certificate a device
 * keystore holds, with the name and type it was installed under.
 */
public class CertificateInfo {
    final Certificate certificate;
    final String name;
    final String type;

    CertificateInfo(final Certificate certificate, final String name, final String type) {
        this.certificate = certificate;
        this.name = name;
        this.type = type;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * Reads a "CERT" (DER) or "PKCS12" (its key entry's certificate, opened with the password);
     * null when the data does not open.
     */
    static CertificateInfo read(final String type, final byte[] data, final String name, final String password) {
        try {
            if ("PKCS12".equals(type)) {
                final KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
                for (final String alias : Collections.list(store.aliases())) {
                    if (store.isKeyEntry(alias)) {
                        return new CertificateInfo(store.getCertificate(alias), name, type);
                    }
                }
                return null;
            }
            return new CertificateInfo(CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data)), name, type);
        } catch (IOException | GeneralSecurityException e) {
            return null;
        }
    }
}
