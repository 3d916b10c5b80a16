/*
 * Reacts to the agent's boot-complete broadcast for the certificate feature. When the repository
 * lists any certificate, it forces the credential storage open through ZebraCertificateManager. It
 * then forwards the message to that manager's own handler in every case.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.ReceiverRegistration;

@ReceiverRegistration
public class CertBootCompleteListener {

    private final ZebraCertificateManager certificateManager;
    private final Logger logger;
    private final CertificateRepository metadataLister;

    @Inject
    public CertBootCompleteListener(final ZebraCertificateManager certificateManager,
                                    final CertificateRepository metadataLister,
                                    final Logger logger) {
        this.certificateManager = certificateManager;
        this.logger = logger;
        this.metadataLister = metadataLister;
    }

    @IntentFilterSpec(@IntentAction("net.quaritor.mobicontrol.BroadcastReceiver.BOOT_COMPLETE"))
    public void onReceive(final Message2 message) {
        // A null list is treated like an empty one, so the unlock is skipped when nothing is
        // recorded.
        final List<CertificateMetadata> listOfCertificates = metadataLister.getCertificates();

        if (listOfCertificates != null && !listOfCertificates.isEmpty()) {
            logger.info("[MotoCertBootCompleteListener][receive] - allowing access to certificates installed by MobiControl");
            certificateManager.unlockCredentialStorage();
        }

        // The message is forwarded whether or not the unlock ran, so the manager's boot handling
        // runs on every boot broadcast.
        certificateManager.receive(message);
    }
}
