/*
 * Wires the certificate feature into dependency injection. configure() first lets the subclass add
 * its installer bindings, then binds one singleton certificate manager, the class
 * getCertificateManager names. It also registers the script commands, the snapshot item and the
 * pending-action worker. PendingCertificateInstaller is bound to the CertificateManager interface
 * rather than to a class, so both resolve to that one singleton manager. Certificates queued by
 * addCertificate are therefore the ones the install worker later finds.
 */
package net.quaritor.mobicontrol.certificate;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

/**
 * The certificate bindings a device shares whatever its installer: the manager, the commands, the
 * "CERT" snapshot item, the pending installation and the unlock receiver. Subclasses bind the
 * installer.
 */
public abstract class BaseCertificateModule extends FeatureModule {
    @Override
    protected void configure() {
        configureBindings();
        bind(CertificateManager.class).to(getCertificateManager()).in(Singleton.class);
        bind(PendingCertificateInstaller.class).to(CertificateManager.class);
        bind(CertificateMetadataSource.class).to(CertificateMonitorImpl.class).in(Singleton.class);
        bind(CertificateStorageUnlockReceiver.class).in(Singleton.class);
        // The keys are the words a script uses, so certimport and certdelete lines reach these
        // singleton commands.
        getScriptCommandBinder().addBinding("certimport").to(CertImportCommand.class).in(Singleton.class);
        getScriptCommandBinder().addBinding("certdelete").to(CertDeleteCommand.class).in(Singleton.class);
        getSnapshotItemBinder().addBinding("CERT").to(CertificateSnapshotItem.class);
        getPendingActionWorkerBinder().addBinding(PendingActionType.INSTALL_CERTIFICATE).to(InstallCertificateWorker.class);
    }

    protected abstract void configureBindings();

    /**
     * The device's certificate manager: the asynchronous one unless a subclass names its own.
     */
    protected Class<? extends CertificateManager> getCertificateManager() {
        return AsyncCertificateManager.class;
    }
}
