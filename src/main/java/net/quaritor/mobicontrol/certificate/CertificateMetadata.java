/*
 * Value record of one certificate as the inventory and lookups see it. Every field is fixed at
 * construction except the alias, which setAlias can change after the certificate is recorded.
 */
package net.quaritor.mobicontrol.certificate;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * What the agent records of a certificate: the alias it is installed under, its names, serial
 * number, validity and origin.
 */
public class CertificateMetadata {
    private final String serialNumber;
    private final String subject;
    private final String issuer;
    private final Date notBefore;
    private final Date notAfter;
    private final CertificateOrigin origin;
    /**
     * Not final, unlike the identity fields: the alias can be reassigned after construction.
     */
    private String alias;

    public CertificateMetadata(final String alias, final String serialNumber, final String subject, final String issuer,
                               final Date notBefore, final Date notAfter, final CertificateOrigin origin) {
        this.alias = alias;
        this.serialNumber = serialNumber;
        this.subject = subject;
        this.issuer = issuer;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.origin = origin;
    }

    /**
     * Takes the fields from a parsed certificate; the serial becomes upper-case hex, so serial 255
     * is stored as "FF", the form lookups compare against.
     */
    public CertificateMetadata(final String alias, final X509Certificate certificate, final CertificateOrigin origin) {
        this(alias, CertificateUtils.formatSerialNumber(certificate.getSerialNumber()), certificate.getSubjectDN().getName(),
                certificate.getIssuerDN().getName(), certificate.getNotBefore(), certificate.getNotAfter(), origin);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSubject() {
        return subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public CertificateOrigin getOrigin() {
        return origin;
    }

    @Override
    public String toString() {
        // Example: alias "a_FF", subject "CN=a", issuer "CN=b" and serial "FF" give "a_FF [CN=a /
        // CN=b #FF]".
        return alias + " [" + subject + " / " + issuer + " #" + serialNumber + ']';
    }
}
