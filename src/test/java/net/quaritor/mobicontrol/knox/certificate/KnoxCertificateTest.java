/*
 * Robolectric tests that drive the Knox certificate jobs through ScriptExecutor on a simulated
 * Samsung device. setUp sets the manufacturer and the Knox and enterprise versions before the
 * first getApplication call, which creates the lazily loaded application, so the injector it
 * builds sees Knox support. System.out is then redirected into a buffer, where both the server
 * messages and the device printouts land and the assertions search for them. tearDown restores the
 * stream and clears the versions so later tests start without Knox.
 */
package net.quaritor.mobicontrol.knox.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.Intent;
import android.os.Looper;

import com.google.inject.Injector;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.certificate.CertificatePolicy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptExecutor;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.settings.SettingValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;

/**
 * The Knox certificate jobs: the certificate list, the apply lines and the failure report.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class KnoxCertificateTest {
    /**
     * Collects all printed output; lines are told apart by their "[server]" and "[device]"
     * prefixes.
     */
    private final ByteArrayOutputStream server = new ByteArrayOutputStream();
    private final PrintStream out = System.out;
    private Injector injector;

    @Before
    public void setUp() {
        ShadowBuild.setManufacturer("samsung");
        EnterpriseKnoxManager.setDeviceVersion("2.4");
        EnterpriseDeviceManager.setDeviceVersion("5.7");
        // With LazyApplication ON, this call is what creates the application, so it must come
        // after the version setup above.
        RuntimeEnvironment.getApplication();
        injector = BaseApplication.getInjector();
        // Autoflush makes every println visible in the buffer at once.
        System.setOut(new PrintStream(server, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
        EnterpriseKnoxManager.setDeviceVersion(null);
        EnterpriseDeviceManager.setDeviceVersion(null);
    }

    @Test
    public void knoxCertListsTheDeviceCertificatesToTheServer() throws Exception {
        // Installs the root.der test resource through SecurityPolicy, so that __knox_cert has
        // exactly one certificate to list.
        injector.getInstance(SecurityPolicy.class).installCertificate("CERT", Files.readAllBytes(Paths.get(
                getClass().getResource("/certificates/root.der").toURI())), "root", "");
        assertEquals(CommandResult.SUCCESS, run("__knox_cert"));
        // Passing the captured output as the message shows everything printed when the match
        // fails.
        assertTrue(server.toString(), server.toString().contains(
                "Certificates on the device (1): O=Quaritor Labs,CN=Quaritor Test Root #1000 (O=Quaritor Labs,CN=Quaritor Test Root)"));
    }

    @Test
    public void applyLinesApplyTheStoredPolicyOrTheDefaults() {
        store("KnoxCertificatePolicy.ValidateAtInstall", "true");
        store("KnoxCertificatePolicy.AllowUserRemoval", "false");
        store("KnoxCertificateRevocation.Enabled", "true");
        store("KnoxCertificateRevocation.Ocsp", "true");
        assertEquals(CommandResult.SUCCESS, run("apply KnoxCertPolicy"));
        assertEquals(CommandResult.SUCCESS, run("apply KnoxCertRevocation"));
        // Both apply lines print the policy again, and knoxState reads only the latest printout,
        // which reflects the stored values.
        assertEquals("validationAtInstall=true userRemoval=false failureNotification=false revocationCheck=[*] ocspCheck=[*]",
                knoxState());

        // Deleting the policy section makes the next KnoxCertPolicy apply use its defaults:
        // validation off and user removal allowed.
        injector.getInstance(SecureStorage.class).deleteSection(KnoxCertificatePolicyStorage.SECTION);
        store("KnoxCertificateRevocation.Enabled", "false");
        assertEquals(CommandResult.SUCCESS, run("apply KnoxCertPolicy"));
        assertEquals(CommandResult.SUCCESS, run("apply KnoxCertRevocation"));
        // With revocation disabled, the OCSP list is empty as well, as the assertion message
        // states.
        assertEquals("OCSP only with the revocation check",
                "validationAtInstall=false userRemoval=true failureNotification=false revocationCheck=[] ocspCheck=[]",
                knoxState());
    }

    @Test
    public void applyLineOfNoBoundHandlerFails() {
        // Three failing forms: a handler name with no binding, an apply with no name, and a name
        // without the apply keyword.
        assertEquals(CommandResult.FAILURE, run("apply KnoxUnknown"));
        assertEquals(CommandResult.FAILURE, run("apply"));
        assertEquals(CommandResult.FAILURE, run("KnoxCertPolicy"));
    }

    @Test
    public void certificateFailureBroadcastIsReportedToTheServer() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CertificatePolicy.ACTION_CERTIFICATE_FAILURE)
                .putExtra(CertificatePolicy.EXTRA_CERTIFICATE_FAILURE_MODULE, "WIFI")
                .putExtra(CertificatePolicy.EXTRA_CERTIFICATE_FAILURE_MESSAGE, "bad signature"));
        // The broadcast is delivered on the main looper, so it must be idled before the output
        // holds the server message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.toString(), server.toString().contains(
                "[server] message type=DEVICE_ERROR severity=2: Certificate failure in WIFI: bad signature"));
    }

    /**
     * The Knox rules as the device last printed them.
     */
    private String knoxState() {
        final String prefix = "[device] Knox certificate policy: ";
        final String printed = server.toString();
        // lastIndexOf picks the most recent printout, since the buffer keeps every earlier round;
        // in the first test it reads the line printed after apply KnoxCertRevocation.
        final int start = printed.lastIndexOf(prefix) + prefix.length();
        // The value ends at the newline that println writes after it; trim drops any trailing
        // whitespace.
        return printed.substring(start, printed.indexOf('\n', start)).trim();
    }

    private void store(final String key, final String value) {
        injector.getInstance(SecureStorage.class).setValue(SettingKey.create(key), SettingValue.of(value));
    }

    private CommandResult run(final String line) {
        return injector.getInstance(ScriptExecutor.class).execute(line);
    }
}
