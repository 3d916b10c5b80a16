/*
 * Drives the firmware-update script commands and the platform's result broadcast, and checks both
 * the stored EfotaSettings and the text the app prints. System.out is captured for each test, and
 * takePrinted() returns and clears it, so each assertion sees only the output since the last call.
 * Results arrive as the broadcast with an integer status extra; the tests trace how a status code,
 * together with the stored state, selects the reported wording, event number and type.
 */
package net.quaritor.mobicontrol.efota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.common.base.Optional;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SamsungEfotaTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    private ScriptExecutor executor;
    private EfotaSettings settings;

    @Before
    public void setUp() {
        // Manufacturer and serial must be set before the next call creates the lazily loaded
        // application; the serial reappears as device=SN1 in every notification.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setSerial("SN1");
        RuntimeEnvironment.getApplication();
        executor = BaseApplication.getInjector().getInstance(ScriptExecutor.class);
        settings = BaseApplication.getInjector().getInstance(EfotaSettings.class);
        stdout = System.out;
        // The capturing stream autoflushes, so printed text is in the buffer before takePrinted()
        // reads it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDown() {
        // Puts the real stdout back so later tests print normally.
        System.setOut(stdout);
    }

    @Test
    public void enrollResultUpgradeAndWipe() {
        // The three properties are joined with '/' into the version that the enroll request
        // allows, as the next assertion shows.
        ShadowSystemProperties.override("ro.build.PDA", "PDA1");
        ShadowSystemProperties.override("ril.official_cscver", "CSC1");
        ShadowSystemProperties.override("ril.sw_ver", "MODEM1");
        assertEquals(CommandResult.SUCCESS, executor.execute("_efota enroll CORP1"));
        assertTrue(takePrinted().contains("allowed FOTA version=PDA1/CSC1/MODEM1 corpId=CORP1"));
        assertEquals(Optional.of(EfotaState.PROCESSING.getCode()), settings.getStatus());
        assertEquals(Optional.of("CORP1"), settings.getCorpId());

        // While the enrollment is PROCESSING, a second enroll and an upgrade are both refused; one
        // takePrinted() covers the output of both refusals.
        assertEquals(CommandResult.FAILURE, executor.execute("_efota enroll CORP1"));
        assertEquals(CommandResult.FAILURE, executor.execute("_efota upgrade CORP1 V2"));
        assertTrue(takePrinted().contains("DEVICE_ERROR severity=2: The firmware update request failed"));

        // Status 6 in the PROCESSING state moves the stored status to ENROLLED and reports event
        // 12 with the stored corpId.
        broadcastResult(6);
        assertTrue(takePrinted().contains("[server] notify type=EFOTA_LOG device=SN1: "
                + "log=The device is enrolled and already has the latest firmware, type=0, event=12, corpId=CORP1"));
        assertEquals(Optional.of(EfotaState.ENROLLED.getCode()), settings.getStatus());

        assertEquals(CommandResult.SUCCESS, executor.execute("_efota upgrade CORP1 V2"));
        assertTrue(takePrinted().contains("allowed FOTA version=V2 corpId=CORP1"));
        // Without a version argument the upgrade still succeeds and allows version=null.
        assertEquals(CommandResult.SUCCESS, executor.execute("_efota upgrade CORP1"));
        assertTrue(takePrinted().contains("allowed FOTA version=null corpId=CORP1"));

        agentWipe();
        assertTrue(takePrinted().contains("CUSTOM_MESSAGE severity=0: The device left firmware update management"));
        assertFalse(settings.getStatus().isPresent());
        assertFalse(settings.getCorpId().isPresent());
        // A second wipe, with nothing left stored, prints nothing at all.
        agentWipe();
        assertEquals("", takePrinted());
        // A late result, with no corpId stored any more, is still reported.
        broadcastResult(0);
        assertTrue(takePrinted().contains("notify type=EFOTA_LOG device=SN1: "
                + "log=The firmware update enrollment request was delivered, type=0, event=11, corpId="));
    }

    @Test
    public void resultWordingEventAndSeverityFollowCodeAndState() {
        settings.setCorpId("C");
        settings.setStatus(EfotaState.PROCESSING.getCode());
        // Codes 3, 7 and 5 while PROCESSING: the failure carries type=2 and the others type=0, and
        // none of them changes the status, unlike code 6 in the first test.
        assertResult(3, "log=Enrollment failed: invalid parameter, type=2, event=13");
        assertResult(7, "log=Firmware update enrollment is in progress, type=0, event=10");
        assertResult(5, "log=The firmware was updated, type=0, event=12");
        assertEquals(Optional.of(EfotaState.PROCESSING.getCode()), settings.getStatus());

        settings.setStatus(EfotaState.ENROLLED.getCode());
        // The same kinds of result in the ENROLLED state use events 21 to 23 instead of 10 to 13,
        // and the failure is again type=2.
        assertResult(8, "log=The firmware update failed, type=2, event=23");
        assertResult(0, "log=The firmware update request was delivered, type=0, event=21");
        assertResult(6, "log=The device already has the latest firmware, type=0, event=22");
        assertEquals(Optional.of(EfotaState.ENROLLED.getCode()), settings.getStatus());

        // A code with no mapping sends no notification at all.
        broadcastResult(42);
        assertFalse(takePrinted().contains("notify"));
    }

    @Test
    public void badArgumentsFailAndOnlyRefusalsReachTheServer() {
        // A missing corpId fails before anything is printed, so nothing reaches the server; an
        // unknown subcommand counts as a refusal and is reported as a DEVICE_ERROR.
        assertEquals(CommandResult.FAILURE, executor.execute("_efota enroll"));
        assertEquals("", takePrinted());
        assertEquals(CommandResult.FAILURE, executor.execute("_efota install CORP1"));
        assertTrue(takePrinted().contains("DEVICE_ERROR severity=2: The firmware update request failed"));
        assertFalse(settings.getStatus().isPresent());
    }

    private void assertResult(final int code, final String payload) {
        broadcastResult(code);
        final String text = takePrinted();
        // The printed text serves as the assertion message, so a failure shows what was printed;
        // every payload must end with the stored corpId C.
        assertTrue(text, text.contains("notify type=EFOTA_LOG device=SN1: " + payload + ", corpId=C"));
    }

    private void broadcastResult(final int code) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.sec.enterprise.intent.action.UPDATE_FOTA_VERSION_RESULT")
                .putExtra("com.sec.enterprise.intent.extra.UPDATE_FOTA_VERSION_STATUS", code));
        // The receiver runs only when the main looper is idled, so the result has been handled
        // before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void agentWipe() {
        // Sends the agentWipe message through the injected MessageBus; the test reads its output
        // right after, without idling the looper.
        BaseApplication.getInjector().getInstance(MessageBus.class).sendMessage(Message2.create("net.quaritor.mobicontrol.agentWipe"));
    }

    private String takePrinted() {
        final String text = printed.toString();
        // Clearing the buffer makes the next call return only newer output.
        printed.reset();
        return text;
    }
}
