/*
 * Drives the agent's setup and state handling through the shared Guice injector under Robolectric:
 * finding an mcsetup.ini on external storage and applying it, parsing it into section-prefixed
 * keys, clearing state on config-ready and wipe messages, script commands, and backup and restore
 * of settings. setUp marks the app's external files directory mounted and takes the first of
 * SdCardManager's external directories as root. write() creates test files under that root, which
 * is where the setup finder finds them. Settings are read back under Section.Key names, so the
 * [Device] section's Name line becomes Device.Name.
 */
package net.quaritor.mobicontrol.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.quaritor.comm.connection.ConnectionSettings;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.agent.backup.BackupStorage;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptExecutor;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.util.IniSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    /**
     * Granted per test; until it is granted, the finder returns no settings at all.
     */
    private static final String WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * A comment line, a [Connection] section with a server and a device class, and a [Device]
     * section naming the device; the first test checks the parsed name and class.
     */
    private static final String SETUP = "; agent setup\n[Connection]\nDeploymentServers=ds.example.com:5494\nDeviceClass=Phones\n\n[Device]\nName=Front desk\n";

    private Application application;
    private Injector injector;
    private SecureStorage storage;
    private File root;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // A device reports its primary storage mounted.
        ShadowEnvironment.setExternalStorageState(application.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        injector = BaseApplication.getInjector();
        storage = injector.getInstance(SecureStorage.class);
        // The first external files directory; write() creates every test file under it.
        root = injector.getInstance(SdCardManager.class).getExternalFilesDirs().get(0);
    }

    @Test
    public void postStartupAppliesTheMcSetupFoundOnStorage() throws IOException {
        // Granted before the file is written and the start-up message is sent, so the finder can
        // read the file.
        shadowOf(application).grantPermissions(WRITE_STORAGE);
        write("Download/mcsetup.ini", SETUP);
        // The POST_STARTUP message sets off the search and apply that the assertions below check.
        injector.getInstance(MessageBus.class).sendMessage(Message2.create(BaseApplication.POST_STARTUP));
        final AgentManager agentManager = injector.getInstance(AgentManager.class);
        assertTrue(agentManager.isSetupApplied());
        assertTrue(agentManager.hasConnectionConfiguration());
        // The [Device] section's Name=Front desk line ends up under the key Device.Name.
        assertEquals("Front desk", storage.getValue(SettingKey.create("Device.Name")).getString().get());
        assertEquals("Phones", agentManager.getDeviceClassOrEmpty());
    }

    @Test
    public void finderTakesOnlyMcsetupNamesBreadthFirstAndNeedsThePermission() throws IOException {
        final SetupFinder finder = injector.getInstance(SetupFinder.class);
        write("a/b/mcsetup.ini", "[Deep]\nKey=1\n");
        write("McSetup.ini", "[Wrong]\nKey=1\n");
        // Both files exist, but without the permission nothing is read.
        assertEquals(0, finder.readMcSetup().size());
        shadowOf(application).grantPermissions(WRITE_STORAGE);
        // McSetup.ini is skipped for its capital letters, so the deeper lower-case file is the one
        // found.
        assertTrue(finder.readMcSetup().asMap().containsKey("Deep.Key"));
        write("c/mcsetup (2).ini", "[Shallow]\nKey=1\n");
        // c/mcsetup (2).ini sits one folder level higher than a/b/mcsetup.ini, so the
        // breadth-first search reaches it first; a numbered copy suffix still counts as an mcsetup
        // name.
        assertTrue(finder.readMcSetup().asMap().containsKey("Shallow.Key"));
    }

    @Test
    public void parserReadsSectionsSkipsCommentsAndRejectsOtherLines() throws IOException {
        // A # line is a comment, Top=1 before any section keeps the bare key Top, and " a = b=c "
        // splits at the first '=' with both sides trimmed.
        final IniSettings settings = McSetupParser.parse("# c\nTop=1\n[S]\n a = b=c \n", null);
        assertEquals("1", settings.asMap().get("Top"));
        assertEquals("b=c", settings.asMap().get("S.a"));
        // Two entries, because the comment line adds none.
        assertEquals(2, settings.size());
        try {
            // Expected to throw; if it returns, the next line fails the test.
            McSetupParser.parse("[S]\nnot a setting\n", null);
            throw new AssertionError("parsed");
        } catch (IOException expected) {
            // a line that is no section, comment or setting fails the parse
        }
    }

    @Test
    public void configReadyAndWipeClearTheAgentsState() {
        final MessageBus bus = injector.getInstance(MessageBus.class);
        final AgentManager agentManager = injector.getInstance(AgentManager.class);
        // The comm manager's device-ready message sets the config-ready state.
        bus.sendMessage(Message2.create("net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY"));
        assertTrue(agentManager.isConfigReady());
        storage.setValue(ConnectionSettings.CONNECTION_KEY, SettingValue.of("ds.example.com"));
        storage.setValue(SettingKey.create("Device.Name"), SettingValue.of("x"));
        storage.setValue(SettingKey.create("Info.Model"), SettingValue.of("y"));
        // The wipe clears the ready flag and the server address, and removes keys under both
        // Device and Info.
        bus.sendMessage(Message2.create("net.quaritor.mobicontrol.agentWipe"));
        assertFalse(agentManager.isConfigReady());
        assertFalse(agentManager.hasServerAddress());
        assertFalse(storage.getValue(SettingKey.create("Device.Name")).getString().isPresent());
        assertFalse(storage.getValue(SettingKey.create("Info.Model")).getString().isPresent());
    }

    @Test
    public void scriptCommandsPingEnrollAndSwitchForegroundMode() {
        final ScriptExecutor executor = injector.getInstance(ScriptExecutor.class);
        // The version string the agent reports for display.
        assertEquals("13.5.0 Build 1327", injector.getInstance(AgentVersion.class).getDisplayVersion());
        assertEquals(CommandResult.SUCCESS, executor.execute("mc_ping"));
        // Enrolment fails while neither a server address nor a device class is stored.
        assertEquals(CommandResult.FAILURE, executor.execute("__enroll"));
        storage.setValue(ConnectionSettings.CONNECTION_KEY, SettingValue.of("ds.example.com"));
        storage.setValue(SettingKey.create("Connection.DeviceClass"), SettingValue.of("Phones"));
        // Succeeds once both are stored, and leaves the agent's state set.
        assertEquals(CommandResult.SUCCESS, executor.execute("__enroll"));
        assertFalse(injector.getInstance(AgentManager.class).isStateUnset());
        assertEquals(CommandResult.SUCCESS, executor.execute("foregroundmode start"));
        // Starting foreground mode launches a service.
        assertNotNull(shadowOf(application).getNextStartedService());
        // An argument that the command does not know makes it fail.
        assertEquals(CommandResult.FAILURE, executor.execute("foregroundmode sometimes"));
    }

    @Test
    public void backupRestoresWhatTheWipeRemoved() {
        storage.setValue(ConnectionSettings.CONNECTION_KEY, SettingValue.of("ds.example.com"));
        storage.setValue(SettingKey.create("Profiles.Profile0"), SettingValue.of("WiFi"));
        final AgentBackupManager backupManager = injector.getInstance(AgentBackupManager.class);
        final BackupStorage backup = new BackupStorage();
        // Snapshot taken while the server and the profile are set.
        backupManager.backupSettings(backup);
        injector.getInstance(MessageBus.class).sendMessage(Message2.create("net.quaritor.mobicontrol.agentWipe"));
        // A change made after the wipe; the restore must overwrite it with the backed-up WiFi.
        storage.setValue(SettingKey.create("Profiles.Profile0"), SettingValue.of("changed"));
        backupManager.restoreSettings(backup);
        assertTrue(injector.getInstance(AgentManager.class).hasServerAddress());
        assertEquals("WiFi", storage.getValue(SettingKey.create("Profiles.Profile0")).getString().get());
    }

    private void write(final String path, final String text) throws IOException {
        final File file = new File(root, path);
        // Creates nested folders such as a/b before writing; the bytes are UTF-8.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
