/*
 * Imports and deletes certificates through script commands on a device set up as an Android
 * Enterprise managed profile, reusing the command runner, resource paths, aliases and inventory
 * helper from CertificateJobsTest. Lazy application loading lets the profile owner be set before
 * the injector starts, and the test confirms that the injector then supplies
 * AfwCertificateInstaller. Results are read back from the DevicePolicyManager's key pairs and CA
 * list and from the agent's inventory.
 */
package net.quaritor.mobicontrol.certificate;

import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.resource;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.host.ShadowCertificatePolicyManager;
import net.quaritor.mobicontrol.script.CommandResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;

/**
 * The certificate jobs on an Android Enterprise managed profile: installs go to the owner's
 * DevicePolicyManager.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowCertificatePolicyManager.class)
public class AfwCertificateTest {
    @Test
    public void certimportAndCertdeleteGoThroughTheProfileOwner() throws Exception {
        // The manufacturer is set before the injector is first used.
        ShadowBuild.setManufacturer("Google");
        shadowOf(Shadow.newInstanceOf(DevicePolicyManager.class))
                .setProfileOwner(new ComponentName("net.quaritor.mobicontrol", "net.quaritor.mobicontrol.DeviceAdmin"));
        final DevicePolicyManager policyManager = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        shadowOf(policyManager).setActiveAdmin(new ComponentName("net.quaritor.mobicontrol", "net.quaritor.mobicontrol.DeviceAdmin"));
        CertificateJobsTest.setStorageUsable(true);
        // A profile owner plus an active admin leads the injector to supply the managed-profile
        // installer.
        assertTrue(BaseApplication.getInjector().getInstance(CertificateInstaller.class) instanceof AfwCertificateInstaller);

        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("root.der")));
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("device.p12") + " s3cret"));
        // A wrong PKCS#12 password makes the import fail, and the pair installed just before stays
        // in place.
        assertEquals(CommandResult.FAILURE, run("certimport " + resource("device.p12") + " wrong"));
        assertTrue(policyManager.hasKeyPair(CertificateJobsTest.DEVICE));
        assertEquals(1, policyManager.getInstalledCaCerts(null).size());
        // The inventory lists the device entry before the root.
        assertEquals(List.of(CertificateJobsTest.DEVICE, CertificateJobsTest.ROOT), CertificateJobsTest.inventory());

        // Both deletes by subject name report success, and afterwards no key pair, CA certificate
        // or inventory entry remains.
        assertEquals(CommandResult.SUCCESS, run("certdelete O=Quaritor Labs,CN=Quaritor Test Root 1000"));
        assertEquals(CommandResult.SUCCESS, run("certdelete O=Quaritor Labs,CN=Quaritor Test Root 1234"));
        assertFalse(policyManager.hasKeyPair(CertificateJobsTest.DEVICE));
        assertTrue(policyManager.getInstalledCaCerts(null).isEmpty());
        assertTrue(CertificateJobsTest.inventory().isEmpty());
    }
}
