/*
 * Builds metadata for the certificates held by the Zebra CertInstaller service. CA certificates
 * from its KeyStore list come first, then client certificates. Each is parsed with an empty
 * password and kept only when it gives an X509 certificate. If the service is not ready, or any
 * exception occurs while listing, the whole result is an empty list.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.base.Optional;
import com.symbol.proxyapi.bridge.CertInstaller;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Lists the certificates installed on the device through the Zebra certificate installer service.
 */
public class ZebraCertificateMetadataLister implements CertificateMetadataLister {

    private final Logger logger;
    private final Context context;

    @Inject
    public ZebraCertificateMetadataLister(final Logger logger, final Context context) {
        this.logger = logger;
        this.context = context;
    }

    @Override
    public List<CertificateMetadata> getCertificates() {
        logger.warn("[ZebraCertificateMetadataLister][getCertificates] Fetching installed CERTs ");

        // Filled in CA-then-client order and returned unmodifiable. Entries collected before a
        // failure are thrown away with it.
        final List<CertificateMetadata> certificates = new ArrayList<CertificateMetadata>();

        try {
            final List<String> trustedCerts = getCertInstaller().getCACertificateList("KeyStore");
            for (String id : trustedCerts) {
                // A new installer is fetched for every lookup, so each certificate costs another
                // service acquisition.
                final Optional<CertificateMetadata> cert = fromRawData(id, getCertInstaller().getCACertificateInfo(id, "KeyStore"), "");
                if (cert.isPresent()) {
                    // isPresent was checked, so orNull adds the value and never null.
                    certificates.add(cert.orNull());
                }
            }
            final List<String> clientCerts = getCertInstaller().getClientCertificateList();
            for (String id : clientCerts) {
                final Optional<CertificateMetadata> cert = fromRawData(id, getCertInstaller().getClientCertificateInfo(id), "");
                if (cert.isPresent()) {
                    certificates.add(cert.orNull());
                }
            }
            return Collections.unmodifiableList(certificates);
        } catch (final RemoteException e) {
            logger.info("[ZebraCertificateMetadataLister][getCertificates()] failed", e);
        } catch (final Exception e) {
            logger.info("[ZebraCertificateMetadataLister][getCertificates] NullPointerException", e);
        }
        // Reached only after an exception, including the RemoteException thrown when the service
        // is not ready.
        return Collections.emptyList();
    }

    public static Optional<CertificateMetadata> fromRawData(final String alias, final byte[] raw, final String password) {
        final X509Certificate cert;

        // Null raw data gives absent without parsing.
        if (raw == null) {
            return Optional.absent();
        }

        final Certificate certificate = CertificateUtils.parseCertificate(raw, password);

        // Anything CertificateUtils parses into a non-X509 type, or into nothing, is dropped as
        // absent. The alias is the service's id as given.
        if (certificate instanceof X509Certificate) {
            cert = (X509Certificate) certificate;
            Log.i("soti","[ZebraCertificateMetadataLister][fromRawData]CERT raw data determined to be X509 type");
        } else {
            cert = null;
        }
        if (cert == null) {
            return Optional.absent();
        }
        return Optional.of(new CertificateMetadata(alias, cert, CertificateOrigin.MANAGED));
    }

    private CertInstaller getCertInstaller() throws RemoteException {

        // Obtained through the blocking factory with the 1000L argument. A service that reports
        // not ready becomes a RemoteException, which getCertificates turns into an empty list.
        final CertInstaller installer = CertInstaller.getInstanceBlocking(context, 1000L);

        if (!installer.isServiceReady()) {
            logger.error("ZebraCertificateMetadataLister][getCertInstaller] failed to initialize");
            throw new RemoteException();
        }
        return installer;
    }
}
