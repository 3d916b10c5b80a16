/*
 * Implements the installer contract on the DevicePolicyManager API with the active admin
 * component. A plain certificate goes into the CA store; anything else is parsed as PKCS12 and
 * installed as a key pair under its alias. Removal and lookup use the same split. A CA certificate
 * is found by reading each installed certificate's metadata, because installCaCert and
 * uninstallCaCert work on certificate bytes, not aliases.
 */
package net.quaritor.mobicontrol.certificate;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Installs through the Android Enterprise owner's DevicePolicyManager: a plain certificate as a CA
 * certificate, a PKCS12 bundle as a key pair with its chain.
 */
public class AfwCertificateInstaller implements ExtendedCertificateInstaller {
    private final DevicePolicyManager policyManager;
    private final DeviceAdministrationManager adminManager;
    private final Logger logger;

    @Inject
    public AfwCertificateInstaller(final DevicePolicyManager policyManager, final DeviceAdministrationManager adminManager,
                                   final Logger logger) {
        this.policyManager = policyManager;
        this.adminManager = adminManager;
        this.logger = logger;
    }

    @Override
    public boolean installCertificate(final String alias, final byte[] derArray, final CertificateType certificateType,
                                      final String password) {
        try {
            // Only CERT goes to the CA store; every other type is treated as a PKCS12 bundle.
            if (certificateType == CertificateType.CERT) {
                final Certificate certificate = CertificateUtils.parseCertificate(derArray, password);
                // A certificate that does not parse gives false without touching the device.
                return certificate != null && policyManager.installCaCert(getAdmin(), certificate.getEncoded());
            }
            final Pkcs12Parser parser = new Pkcs12Parser(logger, ByteBuffer.wrap(derArray), password);
            // An invalid bundle gives false before installKeyPair is called.
            return parser.isValid() && policyManager.installKeyPair(getAdmin(), parser.getPrivateKey(),
                    parser.getCertificateChain(), alias, true);
        } catch (CertificateException | SecurityException e) {
            // Parse errors and device refusals both become false, so callers see a single failure
            // outcome.
            logger.error("[AfwCertificateInstaller][installCertificate] Failed to install %s", alias, e);
            return false;
        }
    }

    @Override
    public boolean removeCertificate(final String certificateIdentifier, final boolean isRootCertificate) {
        if (!isRootCertificate) {
            // Non-root entries are key pairs and are removed by alias.
            return policyManager.removeKeyPair(getAdmin(), certificateIdentifier);
        }
        final Optional<byte[]> caCert = findCaCert(certificateIdentifier);
        if (caCert.isPresent()) {
            // The CA certificate is removed by the bytes found above; the result reports only
            // whether a match was found.
            policyManager.uninstallCaCert(getAdmin(), caCert.get());
        }
        return caCert.isPresent();
    }

    @Override
    public boolean isCertificateInstalled(final String alias) {
        // Either store counts, so an alias held as a key pair or as a CA certificate reports as
        // installed.
        return policyManager.hasKeyPair(alias) || findCaCert(alias).isPresent();
    }

    /**
     * The installed CA certificate whose alias (as the agent names certificates) is the given one.
     */
    private Optional<byte[]> findCaCert(final String alias) {
        for (final byte[] caCert : policyManager.getInstalledCaCerts(getAdmin())) {
            final Optional<CertificateMetadata> metadata = CertificateUtils.readMetadata(caCert, "");
            // A CA certificate whose metadata cannot be read never matches, and the first match
            // wins.
            if (metadata.isPresent() && metadata.get().getAlias().equals(alias)) {
                return Optional.of(caCert);
            }
        }
        return Optional.absent();
    }

    private ComponentName getAdmin() {
        // An absent admin becomes null and is passed as is to the DevicePolicyManager calls.
        return adminManager.getActiveAdmin().orNull();
    }
}
