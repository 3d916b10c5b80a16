/*
 * Lists the certificates in the Knox keystore for VPN and apps by asking SecurityPolicy on each
 * call and copying each entry's certificate into a new list.
 */
package net.quaritor.mobicontrol.knox.certificate;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.SecurityPolicy;

import com.google.inject.Inject;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The certificates the Knox device holds in its VPN-and-apps keystore.
 */
public class KnoxTrustedCertificateManager {
    private final SecurityPolicy securityPolicy;

    @Inject
    public KnoxTrustedCertificateManager(final SecurityPolicy securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    public List<X509Certificate> getCertificates() {
        final List<X509Certificate> certificates = new ArrayList<>();
        // Every entry is cast to X509Certificate, so an entry of another certificate type ends the
        // call with ClassCastException; an empty keystore gives an empty list.
        for (final CertificateInfo info : securityPolicy.getCertificatesFromKeystore(SecurityPolicy.KEYSTORE_FOR_VPN_AND_APPS)) {
            certificates.add((X509Certificate) info.getCertificate());
        }
        return certificates;
    }
}
