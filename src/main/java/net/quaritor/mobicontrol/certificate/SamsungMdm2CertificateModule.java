/*
 * Wires the certificate feature for Samsung ownership levels SAMSUNG_MDM2 through SAMSUNG_MDM401.
 * It binds SamsungCertificateManager as the CertificateManager, SamsungMdm2CertificateSource as
 * the installer and SamsungCertificateMetadata as the lister, and adds the "CERT" snapshot item,
 * the two script commands and the pending-action worker.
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

@OwnershipRequirement({DeviceOwnership.SAMSUNG_MDM2, DeviceOwnership.SAMSUNG_MDM21, DeviceOwnership.SAMSUNG_MDM3, DeviceOwnership.SAMSUNG_MDM4, DeviceOwnership.SAMSUNG_MDM401})
@RequiresVendor(Vendor.SAMSUNG)
@FeatureTag("certificate")
public class SamsungMdm2CertificateModule extends FeatureModule {

    @Override
    protected void configure() {
        bind(CertificateSyncer.class).in(Singleton.class);
        bind(PendingCertificateStore.class).in(Singleton.class);
        bind(CertificateInstaller.class).to(SamsungMdm2CertificateSource.class).in(Singleton.class);
        bind(CertificateManager.class).to(SamsungCertificateManager.class).in(Singleton.class);
        bind(CertificateMetadataSource.class).to(CertificateMonitorImpl.class).in(Singleton.class);
        // Linked to CertificateManager instead of a concrete class, so pending installs reach the
        // same SamsungCertificateManager singleton.
        bind(PendingCertificateInstaller.class).to(CertificateManager.class);
        bind(CertificateStorageUnlockReceiver.class).in(Singleton.class);
        // The "CERT" snapshot item resyncs through CertificateSyncer after each addition.
        getSnapshotItemBinder().addBinding("CERT").to(CertificateSyncingStore.class);
        bind(CertificateMetadataLister.class).to(SamsungCertificateMetadata.class).in(Singleton.class);
        getScriptCommandBinder().addBinding("certimport").to(CertImportCommand.class).in(Singleton.class);
        getScriptCommandBinder().addBinding("certdelete").to(CertDeleteCommand.class).in(Singleton.class);
        // The worker handles the INSTALL_CERTIFICATE action that SamsungCertificateManager adds
        // when it queues an interactive install.
        getPendingActionWorkerBinder().addBinding(PendingActionType.INSTALL_CERTIFICATE).to(InstallCertificateWorker.class);
    }
}
