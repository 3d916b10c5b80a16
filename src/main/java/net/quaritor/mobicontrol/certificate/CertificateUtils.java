/*
 * Static helpers shared by the certificate classes. Data is first tried as an X.509 certificate
 * through CertificateFactory, and only if that fails is it opened as a PKCS12 key store. The
 * resulting certificate yields the metadata and the agent's alias, built from the subject's common
 * name and the hex serial. Issuer names are compared after canonicalisation through X500Principal,
 * so differences in spacing and case do not matter.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * Parsing and naming of certificates with java.security: DER/PEM certificates and PKCS12 bundles.
 */
public final class CertificateUtils {
    private static final String X509 = "X.509";
    /**
     * Captures the CN value up to the next unescaped comma, keeping backslash escapes: "CN=Doe\,
     * J,O=X" yields "Doe\, J".
     */
    private static final Pattern COMMON_NAME = Pattern.compile("(?:^|,)CN=((?:\\\\.|[^,])*)", Pattern.CASE_INSENSITIVE);

    private CertificateUtils() { }

    public static boolean isNullOrEmpty(final String text) {
        return text == null || text.isEmpty();
    }

    /**
     * True when the data is a plain X.509 certificate (DER or PEM).
     */
    public static boolean isCertificate(final byte[] data) {
        return parseX509(data) != null;
    }

    /**
     * CERT for a plain certificate, PKCS12 for anything else.
     */
    public static CertificateType detectType(final byte[] data, final String password) {
        // The password is not consulted: any bytes that fail to parse as a certificate, even empty
        // or corrupt ones, are reported as PKCS12.
        return isCertificate(data) ? CertificateType.CERT : CertificateType.PKCS12;
    }

    /**
     * The plain certificate, or the certificate of a PKCS12's key entry (its first entry when it
     * holds no key); null when the data is neither or the password is wrong.
     */
    public static Certificate parseCertificate(final byte[] data, final String password) {
        final X509Certificate certificate = parseX509(data);
        // Returns early for a parsed certificate and for null data; empty data goes on to the
        // PKCS12 attempt.
        if (certificate != null || data == null) {
            return certificate;
        }
        try {
            final KeyStore keyStore = loadPkcs12(data, password);
            final List<String> aliases = Collections.list(keyStore.aliases());
            // A key entry's certificate is preferred over trusted-certificate entries, so a bundle
            // that lists its CA first still yields the holder's certificate.
            for (final String alias : aliases) {
                if (keyStore.isKeyEntry(alias)) {
                    return keyStore.getCertificate(alias);
                }
            }
            return aliases.isEmpty() ? null : keyStore.getCertificate(aliases.get(0));
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    /**
     * The metadata of a certificate or PKCS12 bundle, aliased by its subject's common name and serial
     * number; absent when the data does not parse.
     */
    public static Optional<CertificateMetadata> readMetadata(final byte[] data, final String password) {
        final Certificate certificate = parseCertificate(data, password);
        if (!(certificate instanceof X509Certificate)) {
            return Optional.absent();
        }
        final X509Certificate x509 = (X509Certificate) certificate;
        // Example: subject "CN=My Cert,O=X" with serial 255 gives "My Cert_FF", which
        // normalizeAlias turns into "My_Cert_FF".
        final String alias = Pkcs12Parser.normalizeAlias(buildName(normalizeName(x509.getSubjectDN().getName()),
                formatSerialNumber(x509.getSerialNumber())));
        return Optional.of(new CertificateMetadata(alias, x509, CertificateOrigin.MANAGED));
    }

    public static boolean isCaCertificate(final X509Certificate certificate) {
        // getBasicConstraints returns -1 for a certificate that is not a CA, and the path length
        // limit otherwise.
        return certificate.getBasicConstraints() != -1;
    }

    /**
     * The serial number as upper-case hex.
     */
    public static String formatSerialNumber(final BigInteger serial) {
        // Example: 4660 gives "1234" and 255 gives "FF"; no leading zeros are added.
        return serial.toString(16).toUpperCase(Locale.US);
    }

    /**
     * A distinguished name in RFC 2253 form ("CN=a,O=b"); text that is no name comes back trimmed.
     */
    public static String normalizeName(final String name) {
        if (name == null) {
            return "";
        }
        try {
            // X500Principal throws IllegalArgumentException for text it cannot parse, which leads
            // to the trimmed fallback.
            return new X500Principal(name).getName(X500Principal.RFC2253);
        } catch (IllegalArgumentException e) {
            return name.trim();
        }
    }

    /**
     * An issuer name in canonical form (lower case, no spaces around separators), for comparison.
     */
    public static String normalizeIssuer(final String issuer) {
        if (issuer == null) {
            return null;
        }
        try {
            // Canonical form lower-cases the values and drops the spaces after separators, so
            // "CN=Root, O=X" becomes "cn=root,o=x".
            return new X500Principal(issuer).getName(X500Principal.CANONICAL);
        } catch (IllegalArgumentException e) {
            return issuer.trim().toLowerCase(Locale.US);
        }
    }

    public static boolean issuersEqual(final String first, final String second) {
        // Also ignores case, so names normalised by different routes still match; null equals only
        // null.
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    /**
     * The CN of a distinguished name; the name itself when it has none.
     */
    public static String extractCommonName(final String name) {
        final Matcher matcher = COMMON_NAME.matcher(normalizeName(name));
        // The search runs on the RFC 2253 form, but with no CN the caller's original text comes
        // back, not the normalised one.
        return matcher.find() ? matcher.group(1) : name;
    }

    /**
     * A certificate's name from its subject and serial number: "commonName_serial".
     */
    public static String buildName(final String subject, final String serialNumber) {
        return extractCommonName(subject) + '_' + serialNumber;
    }

    static KeyStore loadPkcs12(final byte[] data, final String password) throws GeneralSecurityException, IOException {
        final KeyStore keyStore = KeyStore.getInstance(CertificateType.PKCS12.asString());
        // A null password opens the store with an empty character array instead of failing.
        keyStore.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
        return keyStore;
    }

    private static X509Certificate parseX509(final byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return (X509Certificate) CertificateFactory.getInstance(X509).generateCertificate(new ByteArrayInputStream(data));
        } catch (CertificateException | RuntimeException e) {
            return null;
        }
    }
}
