/*
 * Wires the certificate feature for the Sony MDM ownership modes on Sony hardware. One
 * SonyCertificateManager singleton serves as CertificateManager, as CertificateStore and, through
 * the CertificateManager binding, as PendingCertificateInstaller. SonyCredentialStorageManager
 * does the installs and PersistentCertificateMetadataStorage lists metadata. The module also
 * registers the certimport and certdelete script commands, the CERT snapshot item and the
 * INSTALL_CERTIFICATE worker, and supplies the admin component.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.ComponentName;
import android.content.Context;

import com.google.inject.Provides;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.afw.certified.Afw60CertifiedDeviceAdminReceiver;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.OwnershipRequirement;
import net.quaritor.mobicontrol.module.RequiresVendor;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.platform.DeviceOwnership;
import net.quaritor.mobicontrol.platform.Vendor;

@OwnershipRequirement({DeviceOwnership.SONY_MDM7, DeviceOwnership.SONY_MDM71, DeviceOwnership.SONY_MDM8})
@RequiresVendor(Vendor.SONY)
@FeatureTag("certificate")
public class SonyCertificateModule extends FeatureModule {
    @Override
    protected void configure() {
        // The concrete class is bound as a singleton first, so the interface bindings below that
        // link to it share that one instance.
        bind(SonyCertificateManager.class).in(Singleton.class);
        bind(CertificateManager.class).to(SonyCertificateManager.class).in(Singleton.class);
        bind(CertificateMetadataSource.class).to(CertificateMonitorImpl.class).in(Singleton.class);
        bind(CertificateInstaller.class).to(SonyCredentialStorageManager.class).in(Singleton.class);
        bind(CertificateMetadataLister.class).to(PersistentCertificateMetadataStorage.class).in(Singleton.class);
        bind(CertificateStore.class).to(SonyCertificateManager.class).in(Singleton.class);
        bind(PendingCertificateInstaller.class).to(CertificateManager.class);
        bind(CertificateStorageUnlockReceiver.class).in(Singleton.class);

        getSnapshotItemBinder().addBinding("CERT").to(CertificateSnapshotItem.class);
        getScriptCommandBinder().addBinding("certimport").to(CertImportCommand.class).in(Singleton.class);
        getScriptCommandBinder().addBinding("certdelete").to(CertDeleteCommand.class).in(Singleton.class);
        getPendingActionWorkerBinder().addBinding(PendingActionType.INSTALL_CERTIFICATE).to(InstallCertificateWorker.class);
    }

    /**
     * The agent's device administrator, whom the Sony SDK's certificate calls are made for.
     */
    @Provides
    @Admin
    ComponentName provideAdmin(final Context context) {
        // Builds the component from the agent's context and the Afw60CertifiedDeviceAdminReceiver
        // class.
        return new ComponentName(context, Afw60CertifiedDeviceAdminReceiver.class);
    }
}
