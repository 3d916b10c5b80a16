/*
 * Type tag passed to installers and stored with certificates.
 */
package net.quaritor.mobicontrol.certificate;

import java.util.Locale;

/**
 * The form of a certificate's data: a plain (DER or PEM) certificate, or a PKCS12 bundle with its key.
 */
public enum CertificateType {
    CERT,
    PKCS12;

    /**
     * The type's name as stored and as the key store knows it.
     */
    public String asString() {
        return name();
    }

    /**
     * The type of a stored name (any case); an unknown name is CERT.
     */
    public static CertificateType fromString(final String value) {
        // Case and surrounding spaces are ignored, so " pkcs12 " gives PKCS12, while null or "P12"
        // fall back to CERT.
        return value != null && PKCS12.name().equals(value.trim().toUpperCase(Locale.US)) ? PKCS12 : CERT;
    }
}
