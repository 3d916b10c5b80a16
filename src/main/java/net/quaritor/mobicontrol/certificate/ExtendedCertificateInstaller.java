package net.quaritor.mobicontrol.certificate;

/**
 * An installer that installs a PKCS12 bundle's private key with its certificate chain as one key
 * pair, where the plain installer would take the certificate alone.
 */
public interface ExtendedCertificateInstaller extends CertificateInstaller {
}
