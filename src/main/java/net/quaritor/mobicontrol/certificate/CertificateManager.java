/*
 * Entry point of the certificate feature for scripts, snapshots and pending actions; as a
 * PendingCertificateInstaller it also installs later what addCertificate could only queue.
 */
package net.quaritor.mobicontrol.certificate;

/**
 * Adds and removes the certificates the server sends, and keeps the inventory of those installed.
 */
public interface CertificateManager extends PendingCertificateInstaller {
    boolean isAvailable();

    /**
     * Installs the certificate, or keeps it pending while the credential storage is unusable.
     *
     * @param fileName the name the server gave the certificate
     * @param uiMode   "silent", or "ui" when the user may be asked
     */
    boolean addCertificate(String fileName, byte[] data, CertificateType type, String password, String uiMode);

    /**
     * Takes the certificate as certdelete receives it: the issuer's distinguished name plus the
     * serial.
     */
    boolean removeCertificate(String issuerDn, String serialNumber);
}
