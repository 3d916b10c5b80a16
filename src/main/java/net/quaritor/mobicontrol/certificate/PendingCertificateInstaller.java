/*
 * The module binds this to the certificate manager, so the manager serves these calls.
 */
package net.quaritor.mobicontrol.certificate;

/**
 * Installs the certificates that wait for the credential storage to become usable.
 */
public interface PendingCertificateInstaller {
    boolean hasPendingCertificates();

    void installPendingCertificates();
}
