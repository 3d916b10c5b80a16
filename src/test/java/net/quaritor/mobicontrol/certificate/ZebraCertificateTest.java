/*
 * Checks the certificate job when ShadowBuild reports the vendor that the app's certificate
 * handling is chosen for. The first test replays three boots around one certificate import,
 * switching storage usability through CertificateJobsTest's helpers, and reads each boot's outcome
 * as the action of the activity it started. The second test fills the vendor's CertInstaller
 * service directly and reads it back through the injected CertificateMetadataLister, first with
 * the service ready and then not ready.
 */
package net.quaritor.mobicontrol.certificate;

import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.inventory;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.resource;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.run;
import static net.quaritor.mobicontrol.certificate.CertificateJobsTest.setStorageUsable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;

import com.symbol.proxyapi.bridge.CertInstaller;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.script.CommandResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;

/**
 * The certificate job on a Zebra device: the boot hands pending certificates to the Zebra manager
 * and unlocks the storage for the recorded ones; the device's certificates come from Zebra's
 * installer service.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ZebraCertificateTest {
    /**
     * Returns the action of the activity that handling BOOT_COMPLETED started, or null when it
     * started none; activities started earlier are drained first so that a leftover entry is not
     * mistaken for one this boot started.
     */
    private static String boot() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        while (shadowOf(application).getNextStartedActivity() != null) {
            continue;
        }
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only queued on the main looper; idling it runs the receiver before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        inventory();
        final Intent started = shadowOf(application).getNextStartedActivity();
        return started == null ? null : started.getAction();
    }

    @Test
    public void bootInstallsThePendingAndUnlocksForRecordedCertificates() throws Exception {
        ShadowBuild.setManufacturer("Zebra Technologies");
        setStorageUsable(false);
        // With the storage not usable and nothing recorded yet, the boot starts no activity; the
        // import then succeeds but leaves the inventory empty, so the certificate waits as
        // pending.
        assertNull(boot());
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("device.p12") + " s3cret"));
        assertEquals(List.of(), inventory());

        setStorageUsable(true);
        // Once the storage is usable, the boot installs the pending certificate and still starts
        // no activity.
        assertNull(boot());
        // The PKCS12's metadata comes from its first keystore entry.
        assertEquals(List.of("device-one"), inventory());

        setStorageUsable(false);
        // The same storage state that gave null on the first boot now starts
        // ACTION_SET_NEW_PASSWORD, because a certificate is recorded by then.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, boot());
    }

    @Test
    public void listerReadsTheInstallerServiceWhileItIsReady() throws Exception {
        ShadowBuild.setManufacturer("Zebra Technologies");
        final CertInstaller service = CertInstaller.getInstanceBlocking(RuntimeEnvironment.getApplication(), 0);
        service.installCertificate("trusted", SonyCertificateTest.bytes("root.der"));
        service.installCertificate("client", SonyCertificateTest.clientCertificate());
        final CertificateMetadataLister lister = BaseApplication.getInjector().getInstance(CertificateMetadataLister.class);
        final List<String> aliases = new ArrayList<>();
        for (final CertificateMetadata certificate : lister.getCertificates()) {
            aliases.add(certificate.getAlias() + "#" + certificate.getSerialNumber());
        }
        // Aliases come back in install order, each with the serial number read from its
        // certificate's bytes.
        assertEquals(List.of("trusted#1000", "client#1234"), aliases);

        service.setServiceReady(false);
        // A service that is not ready yields an empty list rather than an error.
        assertTrue(lister.getCertificates().isEmpty());
    }
}
