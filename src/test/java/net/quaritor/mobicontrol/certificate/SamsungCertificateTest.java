/*
 * Runs the certificate jobs on a device reporting the samsung manufacturer, choosing the MDM SDK
 * version per test through start, which must set the device statics before the lazily created
 * application first exists. The version picks the CertificateInstaller: 5.x gives
 * SamsungMdm5CertificateSource, 4.0.1 gives SamsungMdm2CertificateSource, and no version gives
 * neither. Script lines go in through the shared run helper, and results are read from the
 * inventory, the SDK's SecurityPolicy keystore, the VPN policy and the pending actions. Admin
 * activation, admin and password broadcasts and lifecycle messages are what trigger syncs and
 * pending installs.
 */
package net.quaritor.mobicontrol.certificate;

import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.DEVICE;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.LATE;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.ROOT;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.inventory;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.resource;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.run;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.setStorageUsable;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.security.KeyChain;

import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.afw.certified.Afw60CertifiedDeviceAdminReceiver;
import net.quaritor.mobicontrol.messagebus.ContainerExtras;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.vpn.VpnPolicyProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;

/**
 * The certificate jobs on Samsung MDM devices, from the server's script lines to the device's keystore.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SamsungCertificateTest {
    /**
     * The SDK version is a static, so it is cleared after each test to keep one test's version out
     * of the next.
     */
    @After
    public void tearDown() {
        EnterpriseDeviceManager.setDeviceVersion(null);
    }

    @Test
    public void mdm5ImportsIntoKeystoreAndVpnAndDeletesAfterAFailedRemoval() throws Exception {
        // The VPN client package is registered before the application starts so imports are also
        // handed to the VPN policy.
        final PackageInfo anyConnect = new PackageInfo();
        anyConnect.packageName = "com.cisco.anyconnect.vpn.android.samsung";
        shadowOf(Shadow.newInstanceOf(ApplicationPackageManager.class)).installPackage(anyConnect);
        final Injector injector = start("5.5");
        setStorageUsable(true);
        assertTrue(injector.getInstance(CertificateInstaller.class) instanceof SamsungMdm5CertificateSource);
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("root.der")));
        // The silent mode installs the PKCS#12 without user interaction, so both certificates land
        // in the SDK keystore at once.
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("device.p12") + " s3cret silent"));
        assertEquals(List.of(DEVICE, ROOT), inventory());
        final SecurityPolicy device = injector.getInstance(SecurityPolicy.class);
        assertEquals(2, device.getInstalledCertificates().size());
        // Only the client certificate from the PKCS#12 goes to the VPN policy, not the root.
        assertEquals(1, injector.getInstance(VpnPolicyProvider.class).getVpnPolicy().get().getClientCertificates("anyconnect").size());

        // Emptying the SDK keystore first makes the device-side removal find nothing; certdelete
        // must still succeed and drop the record.
        device.clearInstalledCertificates();
        assertEquals(CommandResult.SUCCESS, run("certdelete O=Quaritor Labs,CN=Quaritor Test Root 1000"));
        assertEquals(List.of(DEVICE), inventory());
        assertTrue(device.getInstalledCertificates().isEmpty());
    }

    @Test
    public void uiImportInstallsTheCaChainAndQueuesTheInteractiveInstall() throws Exception {
        final Injector injector = start("4.0.1");
        setStorageUsable(true);
        // Version 4.0.1 selects the older source.
        assertTrue(injector.getInstance(CertificateInstaller.class) instanceof SamsungMdm2CertificateSource);
        // In ui mode the CA certificate inside the PKCS#12 is installed at once, while the device
        // certificate waits for the user as one INSTALL_CERTIFICATE action.
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("device.p12") + " s3cret ui"));
        assertTrue(injector.getInstance(CertificateInstaller.class).isCertificateInstalled(ROOT));
        assertFalse(injector.getInstance(CertificateInstaller.class).isCertificateInstalled(DEVICE));
        final PendingActionManager actions = injector.getInstance(PendingActionManager.class);
        assertEquals(1, actions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).size());

        // Executing the action starts the platform's credential installer with the original
        // PKCS#12 bytes as its extra.
        actions.execute(actions.getAll().get(0));
        final Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.credentials.INSTALL", installer.getAction());
        assertArrayEquals(SonyCertificateTest.bytes("device.p12"), installer.getByteArrayExtra(KeyChain.EXTRA_PKCS12));
    }

    @Test
    public void unlockRestoresEveryRecordedCertificatePastDeviceOnes() throws Exception {
        // An active admin is needed here for the sync that records the device's own certificate.
        final Injector injector = start("5.0");
        activateAdmin();
        setStorageUsable(true);
        run("certimport " + resource("root.der"));
        final SecurityPolicy device = injector.getInstance(SecurityPolicy.class);
        // The root is removed from the device behind the agent's back, and a device-installed
        // certificate is added, before a locked import queues the PKCS#12.
        device.clearInstalledCertificates();
        device.installCertificate("CERT", SonyCertificateTest.bytes("late.der"), "native", "");
        setStorageUsable(false);
        run("certimport " + resource("device.p12") + " s3cret silent");

        setStorageUsable(true);
        // The unlock message installs the pending PKCS#12, reinstalls every recorded certificate
        // such as the root, and a sync then records the natively installed one.
        injector.getInstance(MessageBus.class).sendMessage(Message2.create("net.quaritor.mobicontrol.cert.CREDENTIAL_PASSWORD_SET"));
        // The device's own certificate, recorded by the sync after the install, sorts between the agent's.
        assertEquals(List.of(DEVICE, LATE, ROOT), inventory());
        assertTrue(injector.getInstance(CertificateInstaller.class).isCertificateInstalled(ROOT));
    }

    @Test
    public void enablingTheAdminSyncsAndAPasswordChangeInstallsThePending() throws Exception {
        // A certificate present on the device before the admin is enabled is recorded only by the
        // sync that the admin-enabled broadcast starts.
        start("5.0").getInstance(SecurityPolicy.class).installCertificate("CERT", SonyCertificateTest.bytes("root.der"), "native", "");
        activateAdmin();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        // Broadcasts are delivered on the main looper, so it is idled before the inventory is
        // read; the same holds after the password-changed broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(ROOT), inventory());

        setStorageUsable(false);
        run("certimport " + resource("late.der"));
        setStorageUsable(true);
        // A password change with storage now usable installs the certificate queued while locked.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(LATE, ROOT), inventory());
    }

    /**
     * Marks the app's certified device admin receiver as active in the shadow DevicePolicyManager.
     */
    private static void activateAdmin() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, Afw60CertifiedDeviceAdminReceiver.class));
    }

    @Test
    public void lockedImportWaitsAndIsInstalledOnTheUnlockMessage() throws Exception {
        // Version 2.0 still gets a source whose installs wait for unlocked storage and complete on
        // the unlock message.
        final Injector injector = start("2.0");
        setStorageUsable(false);
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("late.der")));
        assertEquals(List.of(), inventory());

        setStorageUsable(true);
        injector.getInstance(MessageBus.class).sendMessage(Message2.create("net.quaritor.mobicontrol.cert.CREDENTIAL_PASSWORD_SET"));
        assertEquals(List.of(LATE), inventory());
        assertTrue(injector.getInstance(CertificateInstaller.class).isCertificateInstalled(LATE));
    }

    @Test
    public void samsungDeviceWithoutMdmSdkHasNoSamsungCertificates() {
        // Without an SDK version the samsung manufacturer alone does not select the SDK-backed
        // source.
        assertFalse(start(null).getInstance(CertificateInstaller.class) instanceof SamsungMdm2CertificateSource);
    }

    @Test
    public void postStartupWithTheAdminFlagRecordsTheDeviceCertificates() throws Exception {
        final Injector injector = start("5.0");
        final SecurityPolicy device = injector.getInstance(SecurityPolicy.class);
        device.installCertificate("CERT", Files.readAllBytes(Paths.get(resource("late.der"))), "native", "");
        final MessageBus bus = injector.getInstance(MessageBus.class);
        // The admin flag alone records nothing while no admin is active.
        bus.sendMessage(new Message2("net.quaritor.mobicontrol.lifecycle.post_startup", "", withAdminFlag()));
        assertEquals(List.of(), inventory());

        final DevicePolicyManager policyManager = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        // Any active admin component suffices, here one named Admin; a post_startup without the
        // flag still records nothing, and only the flag plus the active admin records the device
        // certificate.
        shadowOf(policyManager).setActiveAdmin(new ComponentName(RuntimeEnvironment.getApplication(), "Admin"));
        bus.sendMessage(Message2.create("net.quaritor.mobicontrol.lifecycle.post_startup"));
        assertEquals(List.of(), inventory());
        bus.sendMessage(new Message2("net.quaritor.mobicontrol.lifecycle.post_startup", "", withAdminFlag()));
        assertEquals(List.of(LATE), inventory());
    }

    /**
     * Extras carrying the onEnabled admin flag, which the post_startup handling checks before
     * syncing.
     */
    private static ContainerExtras withAdminFlag() {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("net.quaritor.mobicontrol.admin.onEnabled", true);
        return new ContainerExtras(bundle);
    }

    /**
     * The manufacturer and SDK version must be set before getApplication, because the lazily
     * loaded application and its injector are built on that first call and read them then.
     */
    private static Injector start(final String mdmVersion) {
        ShadowBuild.setManufacturer("samsung");
        EnterpriseDeviceManager.setDeviceVersion(mdmVersion);
        RuntimeEnvironment.getApplication();
        return BaseApplication.getInjector();
    }
}
