/*
 * Runs the certificate jobs on a device reporting the Sony manufacturer with SDK configuration
 * version 7.1, set by startSonyDevice before the lazily created application exists. Imports go to
 * the pending-action queue and are installed only when an INSTALL_CERTIFICATE action is executed
 * (installPending) or a user-present broadcast arrives while storage is usable. Installed
 * certificates are checked per usage through CertificateStore, which is the same instance as
 * CertificateManager, and through the SDK's Configuration list. The last test calls
 * SonyCredentialStorageManager directly to pin down its per-usage results.
 */
package net.quaritor.mobicontrol.certificate;

import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.DEVICE;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.inventory;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.resource;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.run;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.setStorageUsable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;

import com.google.inject.Injector;
import com.sonymobile.enterprise.Configuration;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.script.CommandResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;

/**
 * The certificate job on a Sony MDM device: imports wait for the unlocked storage, then go to the
 * Sony SDK by usage.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SonyCertificateTest {
    /**
     * On this device the root is listed under its common name, not under the alias the default
     * device gives it.
     */
    private static final String ROOT_CN = "Quaritor Test Root";

    /**
     * Reads a certificate test resource as raw bytes; the other device tests use it too.
     */
    static byte[] bytes(final String name) throws Exception {
        return Files.readAllBytes(Paths.get(resource(name)));
    }

    /**
     * The client certificate of device.p12 alone: a plain (non-CA) certificate.
     */
    static byte[] clientCertificate() throws Exception {
        // Loads the PKCS#12 with its password and takes the certificate of the device-one entry,
        // without its private key or chain.
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(resource("device.p12")), "s3cret".toCharArray());
        return keyStore.getCertificate("device-one").getEncoded();
    }

    /**
     * The manufacturer and SDK version are statics read when the lazily loaded application is
     * first created, so they are set before getApplication.
     */
    private static Injector startSonyDevice() {
        ShadowBuild.setManufacturer("Sony");
        Configuration.setDeviceVersion("7.1");
        RuntimeEnvironment.getApplication();
        return BaseApplication.getInjector();
    }

    /**
     * Executes the first INSTALL_CERTIFICATE action; it throws if none is queued.
     */
    private static void installPending(final Injector injector) {
        final PendingActionManager actions = injector.getInstance(PendingActionManager.class);
        actions.execute(actions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).get(0));
    }

    @Test
    public void importsWaitForTheUnlockAndCertdeleteRemoves() throws Exception {
        final Injector injector = startSonyDevice();
        setStorageUsable(false);
        final PendingActionManager actions = injector.getInstance(PendingActionManager.class);
        // With storage locked both imports report SUCCESS, the user is sent to set a new password,
        // and a single install action stands for both certificates.
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("root.der")));
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("device.p12") + " s3cret"));
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals(1, actions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).size());
        // Running the action while still locked installs nothing and leaves it queued.
        installPending(injector);
        assertEquals(List.of(), inventory());

        setStorageUsable(true);
        installPending(injector);
        // Once unlocked the same action installs both certificates and the queue empties.
        assertEquals(List.of(DEVICE, ROOT_CN), inventory());
        assertTrue(actions.getAll().isEmpty());
        final CertificateStore store = injector.getInstance(CertificateStore.class);
        assertSame(injector.getInstance(CertificateManager.class), store);
        assertTrue(store.isCertificateInstalled(DEVICE, CertificateUsage.USAGE_VPN_AND_APPS));
        assertTrue(store.isCertificateInstalled(ROOT_CN, CertificateUsage.USAGE_VPN_AND_APPS));

        // Importing an already installed certificate queues no action.
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("root.der")));
        assertTrue(actions.getAll().isEmpty());

        // The second line removes the device certificate, whose issuer is the root and whose
        // serial is 1234.
        assertEquals(CommandResult.SUCCESS, run("certdelete O=Quaritor Labs,CN=Quaritor Test Root 1000"));
        assertEquals(CommandResult.SUCCESS, run("certdelete O=Quaritor Labs,CN=Quaritor Test Root 1234"));
        assertEquals(List.of(), inventory());
        assertFalse(store.isCertificateInstalled(DEVICE, CertificateUsage.USAGE_VPN_AND_APPS));
        assertFalse(store.isCertificateInstalled(ROOT_CN, CertificateUsage.USAGE_VPN_AND_APPS));
    }

    @Test
    public void queuedImportIsInstalledOnUserPresentOnceTheLockScreenIsSecure() throws Exception {
        startSonyDevice();
        setStorageUsable(false);
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("root.der")));
        setStorageUsable(true);
        // The user-present broadcast, delivered once the main looper is idled, installs the queued
        // import because the lock screen is now secure.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(ROOT_CN), inventory());
    }

    @Test
    public void plainCertificateIsDeletedByItsCommonName() throws Exception {
        final Injector injector = startSonyDevice();
        setStorageUsable(true);
        final CertificateManager manager = injector.getInstance(CertificateManager.class);
        // The alias passed in is not kept: after the install the inventory lists the certificate
        // under the alias derived from it, and the SDK lists it by its common name.
        assertTrue(manager.addCertificate("client", clientCertificate(), CertificateType.CERT, "", "silent"));
        installPending(injector);
        assertEquals(List.of(DEVICE), inventory());
        assertEquals(List.of("Device One"), injector.getInstance(Configuration.class).listCertificates(0, 0));

        // Removal by issuer and serial clears both the inventory and the SDK's list.
        assertTrue(manager.removeCertificate("O=Quaritor Labs,CN=Quaritor Test Root", "1234"));
        assertEquals(List.of(), inventory());
        assertTrue(injector.getInstance(Configuration.class).listCertificates(0, 0).isEmpty());
    }

    @Test
    public void storedCertificateIsReinstalledWithItsPasswordForTheUsageAsked() throws Exception {
        final Injector injector = startSonyDevice();
        setStorageUsable(true);
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("device.p12") + " s3cret"));
        installPending(injector);
        final CertificateRepository repository = injector.getInstance(CertificateRepository.class);
        final CertificateMetadata stored = repository.findByAlias(DEVICE);
        // Storing the metadata again (as a sync does) keeps the row's password.
        repository.storeCertificate(stored);
        // The data source still returns the password for the stored metadata.
        assertEquals("s3cret", injector.getInstance(CertificateDataSource.class).getPassword(stored));

        final CertificateStore store = injector.getInstance(CertificateStore.class);
        // Reinstalling a stored certificate for another usage queues an action; after it runs, the
        // certificate counts as installed for Wi-Fi only, not for email.
        assertTrue(store.installExistingCertificate(stored.getIssuer(), stored.getSerialNumber(), CertificateUsage.USAGE_WIFI));
        installPending(injector);
        assertTrue(store.isCertificateInstalled(DEVICE, CertificateUsage.USAGE_WIFI));
        assertFalse(store.isCertificateInstalled(DEVICE, CertificateUsage.USAGE_EMAIL));
    }

    @Test
    public void installsAreKeptByUsageAndOnlyResultZeroCounts() throws Exception {
        final SonyCredentialStorageManager storage = startSonyDevice().getInstance(SonyCredentialStorageManager.class);
        setStorageUsable(true);
        final byte[] pkcs12 = bytes("device.p12");
        // Each failure case returns false: a wrong password, a missing type, and locked storage
        // with otherwise valid arguments.
        assertFalse(storage.installCertificate(DEVICE, pkcs12, CertificateType.PKCS12, "wrong", CertificateUsage.USAGE_EMAIL));
        assertFalse(storage.installCertificate(DEVICE, pkcs12, null, "s3cret", CertificateUsage.USAGE_EMAIL));
        setStorageUsable(false);
        assertFalse(storage.installCertificate(DEVICE, pkcs12, CertificateType.PKCS12, "s3cret", CertificateUsage.USAGE_EMAIL));
        assertFalse(storage.isCertificateInstalled(DEVICE, CertificateUsage.USAGE_EMAIL));

        setStorageUsable(true);
        // Installs are recorded per usage: the PKCS#12 for email and the root for Wi-Fi do not
        // count for VPN and apps.
        assertTrue(storage.installCertificate(DEVICE, pkcs12, CertificateType.PKCS12, "s3cret", CertificateUsage.USAGE_EMAIL));
        assertTrue(storage.installCertificate(ROOT_CN, bytes("root.der"), CertificateType.CERT, "", CertificateUsage.USAGE_WIFI));
        assertTrue(storage.isCertificateInstalled(DEVICE, CertificateUsage.USAGE_EMAIL));
        assertFalse(storage.isCertificateInstalled(DEVICE, CertificateUsage.USAGE_VPN_AND_APPS));
        assertTrue(storage.isCertificateInstalled(ROOT_CN, CertificateUsage.USAGE_WIFI));
        assertFalse(storage.isCertificateInstalled(ROOT_CN, CertificateUsage.USAGE_VPN_AND_APPS));
        // CA certificates are not looked up for email.
        assertTrue(storage.installCertificate(ROOT_CN, bytes("root.der"), CertificateType.CERT, "", CertificateUsage.USAGE_EMAIL));
        assertFalse(storage.isCertificateInstalled(ROOT_CN, CertificateUsage.USAGE_EMAIL));
    }
}
