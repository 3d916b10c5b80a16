/*
 * Usage-aware form of the manager's calls: each method takes a CertificateUsage, so one
 * certificate can be installed or checked separately for VPN and apps, Wi-Fi or email.
 */
package net.quaritor.mobicontrol.certificate;

/**
 * A certificate manager whose storage keeps certificates apart by usage.
 */
public interface CertificateStore {
    boolean addCertificate(String certificateName, byte[] certBytes, CertificateType certificateType, String password,
                           String uiMode, CertificateUsage usage);

    /**
     * Installs again, for the usage, a certificate the inventory holds.
     */
    boolean installExistingCertificate(String issuer, String serial, CertificateUsage usage);

    boolean isCertificateInstalled(String alias, CertificateUsage usage);
}
