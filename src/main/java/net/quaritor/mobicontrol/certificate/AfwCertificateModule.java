/*
 * Wires the certificate feature for Android Enterprise managed profiles and managed devices on API
 * level O or later with the Google vendor. It reuses BaseCertificateModule and only chooses which
 * installer backs the installer interfaces.
 */
package net.quaritor.mobicontrol.certificate;

import android.os.Build;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.MinApiLevel;
import net.quaritor.mobicontrol.module.OwnershipRequirement;
import net.quaritor.mobicontrol.module.RequiresVendor;
import net.quaritor.mobicontrol.platform.DeviceOwnership;
import net.quaritor.mobicontrol.platform.Vendor;

@OwnershipRequirement({ DeviceOwnership.AFW_MANAGED_PROFILE, DeviceOwnership.AFW_MANAGED_DEVICE })
@MinApiLevel(Build.VERSION_CODES.O)
@RequiresVendor(Vendor.GOOGLE)
@FeatureTag("certificate")
public class AfwCertificateModule extends BaseCertificateModule {
    @Override
    protected void configureBindings() {
        // The plain installer interface and the extended one both resolve to
        // AfwCertificateInstaller, and each binding has singleton scope.
        bind(CertificateInstaller.class).to(AfwCertificateInstaller.class).in(Singleton.class);
        bind(ExtendedCertificateInstaller.class).to(AfwCertificateInstaller.class).in(Singleton.class);
    }
}
