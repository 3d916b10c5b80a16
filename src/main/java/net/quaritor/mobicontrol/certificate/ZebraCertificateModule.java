/*
 * Guice bindings for certificate handling, active only on Zebra devices. Every collaborator is
 * bound as a singleton, so the installer, the lister, the manager and the boot listener each have
 * one shared instance across the agent.
 */
package net.quaritor.mobicontrol.certificate;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.RequiresVendor;
import net.quaritor.mobicontrol.platform.Vendor;

/**
 * Certificates on Zebra devices: the Zebra manager installs through the enterprise service, the
 * device's certificates are listed through Zebra's installer service, and at boot the storage is
 * unlocked for the recorded certificates.
 */
@RequiresVendor(Vendor.ZEBRA)
@FeatureTag("certificate")
public class ZebraCertificateModule extends BaseCertificateModule {
    @Override
    protected void configureBindings() {
        // Any class that asks for the generic CertificateInstaller gets the enterprise credential
        // storage.
        bind(CertificateInstaller.class).to(EnterpriseCredentialStorage.class).in(Singleton.class);
        bind(ZebraCertificateManager.class).in(Singleton.class);
        bind(CertificateMetadataLister.class).to(ZebraCertificateMetadataLister.class).in(Singleton.class);
        bind(CertBootCompleteListener.class).in(Singleton.class);
    }

    @Override
    protected Class<? extends CertificateManager> getCertificateManager() {
        return ZebraCertificateManager.class;
    }
}
