/*
 * Feature module for Samsung Knox certificate handling, declared for the Knox ownership levels
 * KNOX1 through KNOX30 on the Samsung vendor and tagged "knox-certificate". configure registers
 * the revocation and policy storage and processors, the failure notification listener and the
 * trusted certificate manager as singletons. It then maps two apply-command names and one
 * script-command name to their handler classes.
 */
package net.quaritor.mobicontrol.certificate;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.knox.certificate.KnoxCertFailureNotificationListener;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertListCommand;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertificatePolicyApplyHandler;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertificatePolicyProcessor;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertificatePolicyStorage;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertificateRevocationApplyHandler;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertificateRevocationPolicyProcessor;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertificateRevocationStorage;
import net.quaritor.mobicontrol.knox.certificate.KnoxTrustedCertificateManager;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.FeatureTag;
import net.quaritor.mobicontrol.module.OwnershipRequirement;
import net.quaritor.mobicontrol.module.RequiresVendor;
import net.quaritor.mobicontrol.platform.DeviceOwnership;
import net.quaritor.mobicontrol.platform.Vendor;

@OwnershipRequirement({DeviceOwnership.SAMSUNG_KNOX1,
        DeviceOwnership.SAMSUNG_KNOX2,
        DeviceOwnership.SAMSUNG_KNOX22,
        DeviceOwnership.SAMSUNG_KNOX23,
        DeviceOwnership.SAMSUNG_KNOX24,
        DeviceOwnership.SAMSUNG_KNOX30})
@RequiresVendor(Vendor.SAMSUNG)
@FeatureTag("knox-certificate")
public class KnoxCertificateModule extends FeatureModule {
    @Override
    protected void configure() {
        // Singleton scope gives every injection point the same storage, processor, listener and
        // manager instance, so any state these classes hold is shared across the feature.
        bind(KnoxCertificateRevocationStorage.class).in(Singleton.class);
        bind(KnoxCertificateRevocationPolicyProcessor.class).in(Singleton.class);
        bind(KnoxCertificatePolicyStorage.class).in(Singleton.class);
        bind(KnoxCertificatePolicyProcessor.class).in(Singleton.class);
        bind(KnoxCertFailureNotificationListener.class).in(Singleton.class);
        bind(KnoxTrustedCertificateManager.class).in(Singleton.class);
        // The string keys are the command names the handlers are found by; these handler bindings
        // carry no scope, unlike the six classes bound above.
        getApplyCommandBinder().addBinding("KnoxCertRevocation").to(KnoxCertificateRevocationApplyHandler.class);
        getApplyCommandBinder().addBinding("KnoxCertPolicy").to(KnoxCertificatePolicyApplyHandler.class);
        // "__knox_cert" is the script command name that reaches KnoxCertListCommand.
        getScriptCommandBinder().addBinding("__knox_cert").to(KnoxCertListCommand.class);
    }
}
