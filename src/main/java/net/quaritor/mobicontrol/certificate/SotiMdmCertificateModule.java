package net.quaritor.mobicontrol.certificate;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.DefaultModule;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.OwnershipRequirement;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.platform.DeviceOwnership;

/**
 * Default certificate module for SOTI MDM ownership. Installs go through the enterprise service,
 * and pending work starts on the async manager's executor.
 */
@OwnershipRequirement({ DeviceOwnership.SOTI_MDM10, DeviceOwnership.M310_WITH_SOTIMDM })
@FeatureTag("certificate")
@DefaultModule
public class SotiMdmCertificateModule extends FeatureModule {
    @Override
    protected void configure() {
        bind(CertificateInstaller.class).to(EnterpriseCredentialStorage.class).in(Singleton.class);
        bind(CertificateManager.class).to(AsyncCertificateManager.class).in(Singleton.class);
        bind(CertificateMetadataSource.class).to(CertificateMonitorImpl.class).in(Singleton.class);
        bind(PendingCertificateInstaller.class).to(CertificateManager.class);
        bind(CertificateStorageUnlockReceiver.class).in(Singleton.class);

        getScriptCommandBinder().addBinding("certimport").to(CertImportCommand.class).in(Singleton.class);
        getScriptCommandBinder().addBinding("certdelete").to(CertDeleteCommand.class).in(Singleton.class);
        getSnapshotItemBinder().addBinding("CERT").to(CertificateSnapshotItem.class);
        getPendingActionWorkerBinder().addBinding(PendingActionType.INSTALL_CERTIFICATE).to(InstallCertificateWorker.class);
    }
}
