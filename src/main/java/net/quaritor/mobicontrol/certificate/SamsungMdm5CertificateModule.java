/*
 * Applies the same certificate wiring as the MDM2 module, declared here for SAMSUNG_MDM5,
 * SAMSUNG_MDM55 and SAMSUNG_MDM57. The only binding that differs is the installer,
 * SamsungMdm5CertificateSource.
 */
package net.quaritor.mobicontrol.certificate;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.OwnershipRequirement;
import net.quaritor.mobicontrol.module.RequiresVendor;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.platform.DeviceOwnership;
import net.quaritor.mobicontrol.platform.Vendor;

@OwnershipRequirement({DeviceOwnership.SAMSUNG_MDM5, DeviceOwnership.SAMSUNG_MDM55, DeviceOwnership.SAMSUNG_MDM57})
@RequiresVendor(Vendor.SAMSUNG)
@FeatureTag("certificate")
public class SamsungMdm5CertificateModule extends FeatureModule {

    @Override
    protected void configure() {
        // CertificateSyncer and PendingCertificateStore are singletons, so every class that
        // injects them shares one syncer and one pending store.
        bind(CertificateSyncer.class).in(Singleton.class);
        bind(PendingCertificateStore.class).in(Singleton.class);
        bind(CertificateInstaller.class).to(SamsungMdm5CertificateSource.class).in(Singleton.class);
        bind(CertificateManager.class).to(SamsungCertificateManager.class).in(Singleton.class);
        bind(CertificateMetadataSource.class).to(CertificateMonitorImpl.class).in(Singleton.class);
        // Resolves through the CertificateManager binding to the same SamsungCertificateManager
        // singleton.
        bind(PendingCertificateInstaller.class).to(CertificateManager.class);
        bind(CertificateStorageUnlockReceiver.class).in(Singleton.class);
        getSnapshotItemBinder().addBinding("CERT").to(CertificateSyncingStore.class);
        bind(CertificateMetadataLister.class).to(SamsungCertificateMetadata.class).in(Singleton.class);
        getScriptCommandBinder().addBinding("certimport").to(CertImportCommand.class).in(Singleton.class);
        getScriptCommandBinder().addBinding("certdelete").to(CertDeleteCommand.class).in(Singleton.class);
        // Pairs with the single INSTALL_CERTIFICATE action that SamsungCertificateManager creates
        // for queued installs.
        getPendingActionWorkerBinder().addBinding(PendingActionType.INSTALL_CERTIFICATE).to(InstallCertificateWorker.class);
    }
}
