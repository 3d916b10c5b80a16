/*
 * The contract through which a manager reaches the platform's credential storage; every method
 * reports success or presence as a boolean rather than by throwing.
 */
package net.quaritor.mobicontrol.certificate;

/**
 * Puts certificates into the device's credential storage and takes them out again.
 */
public interface CertificateInstaller {
    /**
     * Installs the certificate (CERT) or the bundle with its key (PKCS12, opened with the password)
     * under the alias.
     */
    boolean installCertificate(String alias, byte[] derArray, CertificateType certificateType, String password);

    /**
     * Removes the certificate installed under the identifier (its alias); a root certificate was
     * installed as CERT.
     */
    boolean removeCertificate(String certificateIdentifier, boolean isRootCertificate);

    boolean isCertificateInstalled(String alias);
}
