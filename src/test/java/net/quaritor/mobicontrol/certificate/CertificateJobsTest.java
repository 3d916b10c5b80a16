/*
 * End-to-end tests of the certificate jobs on the default device: certimport and certdelete script
 * lines go through the injected ScriptExecutor, and the results are read back from the
 * CertificateRepository, the pending-action queue, the main screen and the snapshot settings. The
 * static helpers here are shared with the other certificate tests, which import them.
 * setStorageUsable decides whether an import installs at once or waits. inventory must be used for
 * every read, because it first lets background work finish.
 */
package net.quaritor.mobicontrol.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import net.quaritor.enterprise.service.EnterpriseCertificateService;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptExecutor;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.snapshot.SnapshotProcessor;
import net.quaritor.mobicontrol.ui.MainActivity;
import net.quaritor.mobicontrol.util.KeyValueList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The certificate jobs on the default device, from the server's script lines to the inventory.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobsTest {
    static final String ROOT = "Quaritor_Test_Root_1000";
    static final String DEVICE = "Device_One_1234";
    static final String LATE = "Late_Root_BEEF";

    /**
     * Resolves a file under the certificates test resources to a filesystem path, which is then
     * pasted into a certimport line. A missing resource makes getResource return null and the test
     * fails there.
     */
    static String resource(final String name) throws Exception {
        return new java.io.File(CertificateJobsTest.class.getResource("/certificates/" + name).toURI()).getPath();
    }

    /**
     * Runs one script line exactly as the server would send it, through the ScriptExecutor held by
     * the application's injector, and returns its CommandResult.
     */
    static CommandResult run(final String line) {
        return BaseApplication.getInjector().getInstance(ScriptExecutor.class).execute(line);
    }

    /**
     * Submitting an empty task and blocking on get() gives work already queued on the shared
     * executor its turn before the repository is read, so imports finished in the background show
     * up in the list.
     */
    static List<String> inventory() throws Exception {
        BaseApplication.getInjector().getInstance(ExecutorService.class).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        // Only the aliases are kept, in the order getCertificates returns them.
        final List<String> aliases = new ArrayList<>();
        for (final CertificateMetadata metadata : BaseApplication.getInjector().getInstance(CertificateRepository.class).getCertificates()) {
            aliases.add(metadata.getAlias());
        }
        return aliases;
    }

    /**
     * Flips the shadow keyguard's device-secure flag; the certificate code treats a secure lock
     * screen as usable credential storage, so false makes imports queue instead of install.
     */
    static void setStorageUsable(final boolean usable) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(usable);
    }

    @Test
    public void certimportInstallsAndRecordsAndCertdeleteRemoves() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        setStorageUsable(true);
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("root.der")));
        // The trailing word is the PKCS#12 password; the same file with a wrong password must fail
        // and add nothing.
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("device.p12") + " s3cret"));
        assertEquals(CommandResult.FAILURE, run("certimport " + resource("device.p12") + " wrong"));
        // Aliases come back in alias order, not import order: the root was imported first but is
        // listed second.
        assertEquals(List.of(DEVICE, ROOT), inventory());
        assertTrue(EnterpriseCertificateService.bind(context).isCertificateInstalled(DEVICE));

        // The line names the root's issuer and then its serial, the same issuer-and-serial pair
        // that removeCertificate takes in the device tests.
        assertEquals(CommandResult.SUCCESS, run("certdelete O=Quaritor Labs,CN=Quaritor Test Root 1000"));
        assertEquals(List.of(DEVICE), inventory());
        assertFalse(EnterpriseCertificateService.bind(context).isCertificateInstalled(ROOT));
        // With the record already gone there is nothing to match, so a repeated delete reports
        // FAILURE rather than success.
        assertEquals(CommandResult.FAILURE, run("certdelete O=Quaritor Labs,CN=Quaritor Test Root 1000"));
    }

    @Test
    public void lockedImportWaitsAndIsInstalledOnTheUnlockMessage() throws Exception {
        setStorageUsable(false);
        // While storage is locked the import still reports SUCCESS, but it only queues a pending
        // action and leaves the inventory empty.
        assertEquals(CommandResult.SUCCESS, run("certimport " + resource("late.der")));
        assertEquals(List.of(), inventory());
        final PendingActionManager actions = BaseApplication.getInjector().getInstance(PendingActionManager.class);
        assertEquals(1, actions.getAll().size());

        setStorageUsable(true);
        // This bus message is what releases the queued import; the storage flag must be true
        // before it is sent or the install would wait again.
        BaseApplication.getInjector().getInstance(MessageBus.class)
                .sendMessage(Message2.create("net.quaritor.mobicontrol.cert.CREDENTIAL_PASSWORD_SET"));
        assertEquals(List.of(LATE), inventory());
        assertTrue(actions.getAll().isEmpty());
    }

    @Test
    public void tappingTheInstallActionOnMainActivityInstallsThePending() throws Exception {
        setStorageUsable(false);
        run("certimport " + resource("late.der"));
        assertEquals(List.of(), inventory());
        setStorageUsable(true);
        // The activity is built only after the import was queued, so the pending row is present on
        // its first layout.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewGroup content = activity.findViewById(android.R.id.content);
        // The pending rows sit in the second child of the content view's first child; a layout
        // change here must move this path with it.
        final ViewGroup rows = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        assertEquals(1, rows.getChildCount());

        // A click on the single row installs the queued certificate and removes the row.
        rows.getChildAt(0).performClick();
        assertEquals(List.of(LATE), inventory());
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void pushedCertItemIsHandedToTheBoundItem() throws Exception {
        setStorageUsable(true);
        run("certimport " + resource("root.der"));
        final SnapshotProcessor snapshot = BaseApplication.getInjector().getInstance(SnapshotProcessor.class);
        // A CERT item whose issuer is spelled in lower case with a space after the comma returns
        // true but leaves the setting for serial 1000 empty, as does an item with another issuer.
        assertTrue(snapshot.add("CERT", new KeyValueList().addString("Issuer", "o=quaritor labs, cn=quaritor test root")
                .addString("SerialNumber", "1000")));
        assertTrue(snapshot.add("CERT", new KeyValueList().addString("Issuer", "CN=Other").addString("SerialNumber", "1000")));
        final SecureStorage settings = BaseApplication.getInjector().getInstance(SecureStorage.class);
        assertEquals("", settings.getValue(SettingKey.create(CertificateSnapshotItem.SECTION, "1000")).getString().get());

        // Only the issuer written exactly as the certificate's stores the root's alias under the
        // section and serial.
        assertTrue(snapshot.add("CERT", new KeyValueList().addString("Issuer", "O=Quaritor Labs,CN=Quaritor Test Root")
                .addString("SerialNumber", "1000")));
        assertEquals(ROOT, settings.getValue(SettingKey.create(CertificateSnapshotItem.SECTION, "1000")).getString().get());
        // An item without an Issuer, or of an unknown type such as NOPE, is refused with false.
        assertFalse(snapshot.add("CERT", new KeyValueList().addString("SerialNumber", "1000")));
        assertFalse(snapshot.add("NOPE", new KeyValueList()));
    }
}
