/*
 * Overrides installation and removal from the MDM 2 source so that both go to the same keystore,
 * KEYSTORE_FOR_VPN_AND_APPS. The policy, the logger and the findInstalled lookup are inherited
 * from that parent.
 */
package net.quaritor.mobicontrol.certificate;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.SecurityPolicy;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Installs through the Samsung MDM 5 security policy, into the VPN-and-apps keystore by name; a
 * certificate is removed as the device lists it there.
 */
public class SamsungMdm5CertificateSource extends SamsungMdm2CertificateSource {
    @Inject
    public SamsungMdm5CertificateSource(final SecurityPolicy securityPolicy, final Logger logger) {
        super(securityPolicy, logger);
    }

    @Override
    public boolean installCertificate(final String alias, final byte[] derArray, final CertificateType certificateType,
                                      final String password) {
        // The certificate type's string form, the DER bytes, the alias and the password go through
        // as given, and the device's boolean answer is returned unchanged.
        return securityPolicy.installCertificateToKeystore(certificateType.asString(), derArray, alias, password,
                SecurityPolicy.KEYSTORE_FOR_VPN_AND_APPS);
    }

    @Override
    public boolean removeCertificate(final String certificateIdentifier, final boolean isRootCertificate) {
        // Deletion needs the device's own CertificateInfo rather than the identifier, so the
        // certificate is looked up first. A certificate the device does not list is logged and
        // reported as false, and the keystore is never called.
        final Optional<CertificateInfo> installed = findInstalled(certificateIdentifier);
        if (!installed.isPresent()) {
            logger.warn("[SamsungMdm5CertificateSource][removeCertificate] The device lacks %s", certificateIdentifier);
            return false;
        }
        return securityPolicy.deleteCertificateFromKeystore(installed.get(), SecurityPolicy.KEYSTORE_FOR_VPN_AND_APPS);
    }
}
