/*
 * Pending-action worker registered for INSTALL_CERTIFICATE. When the action runs, it asks the
 * injected manager to install everything still pending; this is the same singleton that queued the
 * certificates.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.pendingaction.PendingActionWorker;

/**
 * The user tapped the pending certificate installation: install what waits.
 */
public class InstallCertificateWorker implements PendingActionWorker {
    private final CertificateManager certificateManager;

    @Inject
    public InstallCertificateWorker(final CertificateManager certificateManager) {
        this.certificateManager = certificateManager;
    }

    @Override
    public void execute() {
        certificateManager.installPendingCertificates();
    }
}
