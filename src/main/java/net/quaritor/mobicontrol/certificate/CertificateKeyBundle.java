package net.quaritor.mobicontrol.certificate;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * Holds a certificate together with its public and private keys.<br />
 * This is sensitive material. Use with extreme caution!
 */
public class CertificateKeyBundle {

    /**
     * Any of the three may be null; the constructor checks nothing.
     */
    private final PublicKey publicKey;
    private final PrivateKey privateKey;
    private final Certificate certificate;

    /**
     * Constructor.
     *
     * @param publicKey   The public key
     * @param privateKey  The private key
     * @param certificate A certificate
     */
    public CertificateKeyBundle(final PublicKey publicKey,
                                final PrivateKey privateKey,
                                final Certificate certificate) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Returns null when no private key is held, or when the key itself offers no encoding.
     */
    protected byte[] getPrivateKeyEncoded() {
        return privateKey != null ? privateKey.getEncoded() : null;
    }

    /**
     * Returns null when no public key is held, or when the key itself offers no encoding.
     */
    protected byte[] getPublicKeyEncoded() {
        return publicKey != null ? publicKey.getEncoded() : null;
    }
}
