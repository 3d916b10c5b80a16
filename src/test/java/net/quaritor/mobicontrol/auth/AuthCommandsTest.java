/*
 * Runs the authentication script commands __setauth, resetpassword and unlock through the
 * injector's ScriptExecutor, against Robolectric's DevicePolicyManager and KeyguardManager. Each
 * test sets up the shadow device and any stored policy, executes a command line, then checks the
 * result code, the password the shadow recorded, the policy values, the event journal file and the
 * text printed for the server. PasswordOrPolicyChangedListenerTest imports the static helpers and
 * ServerOutput. The rule captures System.out for the whole test, so checks use contains on
 * everything printed so far.
 */
package net.quaritor.mobicontrol.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.host.ShadowCertificatePolicyManager;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptExecutor;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;
import net.quaritor.mobicontrol.settings.SettingValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
public class AuthCommandsTest {
    /**
     * The admin component the commands act for; the shadow policy calls here pass the same
     * component, so quality and length are read back for that admin.
     */
    static final ComponentName ADMIN = new ComponentName("net.quaritor.mobicontrol", "net.quaritor.mobicontrol.DeviceAdmin");
    /**
     * Swaps System.out before each test and restores it after.
     */
    @Rule
    public final ServerOutput server = new ServerOutput();

    @Test
    public void setAuthWipesWithoutPolicyAndAppliesStoredOne() throws IOException {
        // An active admin with a numeric policy and a password set: the state the first __setauth
        // has to undo.
        device().setActiveAdmin(ADMIN);
        policyManager().setPasswordQuality(ADMIN, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        assertTrue(policyManager().resetPassword("4321", 0));

        // No policy is stored yet, so __setauth clears the password to an empty string and drops
        // the quality to unspecified.
        assertEquals(CommandResult.SUCCESS, execute("__setauth"));
        assertEquals("", device().getLastSetPassword());
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, policyManager().getPasswordQuality(ADMIN));
        assertTrue(server.toString().contains("The device password policy was cleared"));

        // Stores a quality and a minimum length under the PasswordPolicy section for the second
        // run.
        storePolicy("PasswordPolicy", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, 4);
        assertEquals(CommandResult.SUCCESS, execute("__setauth"));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, policyManager().getPasswordQuality(ADMIN));
        assertEquals(4, policyManager().getPasswordMinimumLength(ADMIN));
        // The applied policy is also written to the journal file at INFO level.
        assertTrue(journal().contains("INFO Authentication policy applied"));
    }

    @Test
    public void setAuthFailsWithoutActiveAdminAndJournalsNothing() {
        storePolicy("PasswordPolicy", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, 4);
        // No admin was made active, so the stored policy cannot be applied.
        assertEquals(CommandResult.FAILURE, execute("__setauth"));
        // The failure leaves no journal file at all, not even an empty one.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "event_journal.log").exists());
    }

    @Test
    public void resetPasswordSetsDecodedPasswordAndLocks() {
        // The argument is Base64, and the device gets the decoded 1234, although no admin is made
        // active in this test.
        assertEquals(CommandResult.SUCCESS, execute("resetpassword MTIzNA=="));
        assertEquals("1234", device().getLastSetPassword());
        // A successful reset also locks the screen.
        assertTrue(keyguard().isKeyguardLocked());
    }

    @Test
    public void resetPasswordFailsOnUndecodableOrRefusedPassword() {
        // The '*' is not Base64, so decoding fails before any password is set.
        assertEquals(CommandResult.FAILURE, execute("resetpassword not*base64"));
        assertNull(device().getLastSetPassword());

        device().setActiveAdmin(ADMIN);
        policyManager().setPasswordQuality(ADMIN, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        policyManager().setPasswordMinimumLength(ADMIN, 4);
        // This password does not satisfy the numeric length-4 policy, so the device refuses it: no
        // password is recorded, there is no lock, and a severity 2 report is printed.
        assertEquals(CommandResult.FAILURE, execute("resetpassword MTI="));
        assertNull(device().getLastSetPassword());
        assertFalse(keyguard().isKeyguardLocked());
        assertTrue(server.toString().contains("severity=2: The device password could not be reset"));
    }

    @Test
    public void unlockIsRefusedWhileEncryptedUnlessForced() {
        assertTrue(policyManager().resetPassword("1234", 0));
        // Storage encryption is active while the 1234 password is in place.
        device().setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);

        // A plain unlock is refused, the password stays, and a severity 1 device error is
        // reported.
        assertEquals(CommandResult.FAILURE, execute("unlock"));
        assertEquals("1234", device().getLastSetPassword());
        assertTrue(server.toString().contains("type=DEVICE_ERROR severity=1"));

        // -F forces the unlock: the password is cleared to empty and the device no longer counts
        // as secure.
        assertEquals(CommandResult.SUCCESS, execute("unlock -F"));
        assertEquals("", device().getLastSetPassword());
        assertFalse(keyguard().isDeviceSecure());
    }

    @Test
    public void unlockIsRefusedWhileEncryptionIsRequiredBySettings() {
        assertTrue(policyManager().resetPassword("1234", 0));
        // A pending encryption setting blocks unlock just as active encryption does, with no
        // encryption status set on the device.
        storage().setValue(SettingKey.create("Encryption.Pending"), SettingValue.of(true));
        assertEquals(CommandResult.FAILURE, execute("unlock"));
        assertEquals("1234", device().getLastSetPassword());
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    @Config(shadows = ShadowCertificatePolicyManager.class)
    public void managedProfileCountsProfilePolicyAndRefusesResetAndUnlock() {
        // Lazy loading lets the profile owner be set before the application and its injector are
        // created, so start-up already sees it.
        shadowOf(Shadow.newInstanceOf(DevicePolicyManager.class)).setProfileOwner(ADMIN);
        device().setActiveAdmin(ADMIN);

        // On a managed profile, both commands fail as unsupported features at severity 0.
        assertEquals(CommandResult.FAILURE, execute("resetpassword MTIzNA=="));
        assertEquals(CommandResult.FAILURE, execute("unlock -f"));
        assertNull(device().getLastSetPassword());
        assertTrue(server.toString().contains("type=FEATURE_NOT_SUPPORTED severity=0: Reset password"));
        assertTrue(server.toString().contains("type=FEATURE_NOT_SUPPORTED severity=0: Disable password lock"));

        storePolicy("ProfilePasswordPolicy", DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, 6);
        storePolicy("PasswordPolicy", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, 4);
        // ProfilePasswordPolicy goes to the profile's own manager and PasswordPolicy to the parent
        // instance; both are checked below for the same admin.
        assertEquals(CommandResult.SUCCESS, execute("__setauth"));
        assertEquals(6, policyManager().getPasswordMinimumLength(ADMIN));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, policyManager().getPasswordQuality(ADMIN));
        final DevicePolicyManager parent = policyManager().getParentProfileInstance(ADMIN);
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, parent.getPasswordQuality(ADMIN));
        assertEquals(4, parent.getPasswordMinimumLength(ADMIN));
    }

    static CommandResult execute(final String line) {
        return BaseApplication.getInjector().getInstance(ScriptExecutor.class).execute(line);
    }

    static DevicePolicyManager policyManager() {
        return (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    static ShadowDevicePolicyManager device() {
        return shadowOf(policyManager());
    }

    static KeyguardManager keyguard() {
        return (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
    }

    static SecureStorage storage() {
        return BaseApplication.getInjector().getInstance(SecureStorage.class);
    }

    static String journal() throws IOException {
        // Reads the whole journal; throws if no journal file has been written yet.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "event_journal.log").toPath()),
                StandardCharsets.UTF_8);
    }

    /**
     * What the server stand-in prints during a test.
     */
    static final class ServerOutput extends ExternalResource {
        private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        private PrintStream out;

        @Override
        protected void before() {
            out = System.out;
            // Autoflush sends each println to the buffer at once.
            System.setOut(new PrintStream(printed, true));
        }

        @Override
        protected void after() {
            // Puts the real stream back even when the test fails, because ExternalResource runs
            // after() whatever the outcome.
            System.setOut(out);
        }

        @Override
        public String toString() {
            // Everything printed since before(), decoded with the platform default charset.
            return printed.toString();
        }
    }

    /**
     * Writes Quality and MinLength as ints under the given section, which are the keys __setauth
     * then applies.
     */
    private static void storePolicy(final String section, final int quality, final int minLength) {
        storage().setValue(SettingKey.create(section, "Quality"), SettingValue.fromInt(quality));
        storage().setValue(SettingKey.create(section, "MinLength"), SettingValue.fromInt(minLength));
    }
}
