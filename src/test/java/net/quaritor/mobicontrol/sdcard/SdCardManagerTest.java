/*
 * Exercises the SD card managers that the app's Guice injector picks, mostly through one-line
 * scripts run by ScriptExecutor, against Robolectric's Environment shadows and a
 * StandInMountService. With no mount service registered, the injector yields
 * Generic50SdCardManager; when HostHarness.registerMountService() runs before the lazily created
 * application starts, it yields Enterprise60SdCardManager. setUp saves the platform's "mount"
 * storage manager and fills the test's own service with two volumes. tearDown registers the saved
 * one again, so a test that replaced the binder leaves the platform's service behind.
 */
package net.quaritor.mobicontrol.sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.os.storage.IStorageManager;
import android.os.storage.StandInMountService;

import java.io.File;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.host.HostHarness;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class SdCardManagerTest {
    /**
     * Same path as the removable volume added in setUp and as the target of the format_volume
     * scripts.
     */
    private static final File CARD = new File("/storage/sdcard1");
    private final StandInMountService mountService = new StandInMountService(RuntimeEnvironment.systemContext);
    private IStorageManager platformService;

    @Before
    public void setUp() {
        platformService = IStorageManager.Stub.asInterface(ServiceManager.getService("mount"));
        // Added first, so it is the primary volume; CARD below is the physical, removable one.
        mountService.addVolume(Environment.getExternalStorageDirectory(), true, false, Environment.MEDIA_MOUNTED);
        mountService.addVolume(CARD, false, true, Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        ShadowServiceManager.addBinderService("mount", IStorageManager.class, platformService);
    }

    @Test
    public void defaultDeviceListsItsFilesDirs() {
        final Context context = BaseApplication.getInjector().getInstance(Context.class);
        // The app's external files dir is reported mounted before the generic manager lists
        // volumes.
        ShadowEnvironment.setExternalStorageState(context.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);

        assertTrue(BaseApplication.getInjector().getInstance(SdCardManager.class) instanceof Generic50SdCardManager);
        assertEquals(CommandResult.SUCCESS, execute("list_volumes"));
    }

    @Test
    public void defaultDeviceTellsACardPresentAndMountedByItsState() throws SdCardException {
        final File card = BaseApplication.getInjector().getInstance(Context.class).getExternalFilesDir(null);
        // Not emulated and removable, so the card counts as present even while unmounted; mounting
        // it only changes what isMounted and hasMountedVolume report.
        ShadowEnvironment.setExternalStorageEmulated(card, false);
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_UNMOUNTED);
        final SdCardManager manager = BaseApplication.getInjector().getInstance(SdCardManager.class);

        assertTrue(manager.isPresent(card));
        assertFalse(manager.isMounted(card));
        assertFalse(manager.hasMountedVolume());
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        assertTrue(manager.isMounted(card));
        assertTrue(manager.hasMountedVolume());
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void defaultDeviceReportsUnmountOfAllFromTheVolumes() {
        // Grants are made before the lazily created application starts at the next line.
        grantMountPermissions();
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);

        // API 35's storage manager lacks the calls of Enterprise80SdCardManager
        assertTrue(BaseApplication.getInjector().getInstance(SdCardManager.class) instanceof Generic50SdCardManager);
        // The generic manager cannot unmount all volumes, so the script fails.
        assertEquals(CommandResult.FAILURE, execute("mount -u"));
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void platformBuildRunsOnTheMountServiceVolumes() throws SdCardException {
        // Registered before the application starts, so the injector built at start picks
        // Enterprise60SdCardManager.
        HostHarness.registerMountService();
        grantMountPermissions();
        RuntimeEnvironment.getApplication();

        assertTrue(BaseApplication.getInjector().getInstance(SdCardManager.class) instanceof Enterprise60SdCardManager);
        assertEquals(CommandResult.SUCCESS, execute("format_volume /storage/sdcard1"));
        assertEquals(CommandResult.SUCCESS, execute("mount -u"));
        // After "mount -u" the card reads unmounted, and the plain "mount" that follows mounts it
        // again.
        assertEquals(SdCardState.SD_CARD_UNMOUNTED,
                BaseApplication.getInjector().getInstance(SdCardManager.class).getVolumeState(CARD));
        assertEquals(CommandResult.SUCCESS, execute("mount"));
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void mountServiceRefusesACallerWithoutPermission() throws SdCardException {
        HostHarness.registerMountService();
        RuntimeEnvironment.getApplication(); // the device's services are there before the app starts

        // Without the mount permissions the service refuses format calls, so both an existing and
        // an unknown card give FAILURE and the card stays mounted.
        assertEquals(CommandResult.FAILURE, execute("format_volume /storage/sdcard1"));
        assertEquals(CommandResult.FAILURE, execute("format_volume /storage/nosuchcard"));
        assertEquals(SdCardState.SD_CARD_MOUNTED,
                BaseApplication.getInjector().getInstance(SdCardManager.class).getVolumeState(CARD));
    }

    @Test
    public void mountServiceResultsAndUsbSharing() throws SdCardException {
        // This test's own service, holding the setUp volumes, becomes the "mount" binder, and the
        // manager is built by hand around it.
        ShadowServiceManager.addBinderService("mount", IMountService.class, mountService);
        grantMountPermissions();
        final MountServiceSdCardManager manager = new MountServiceSdCardManager(null, new Logger(),
                BaseApplication.getInjector().getInstance(BaseMacroEnvironment.class));

        // CARD is mounted, so the service answers -6, which is read as FAILED_MOUNTED.
        assertEquals(SdCardResult.SD_CARD_RESULT_FAILED_MOUNTED, manager.formatVolume(CARD));
        manager.enableUsbMassStorage();
        // Enabling USB sharing moves the mounted physical CARD to shared; the emulated primary
        // volume stays mounted.
        assertEquals(SdCardState.SD_CARD_USB_SHARED, manager.getVolumeState(CARD));
        assertTrue(manager.hasUnavailableVolume());
        // A shared volume answers -7 to mount, which is read as FAILED_BUSY.
        assertEquals(SdCardResult.SD_CARD_RESULT_FAILED_BUSY, manager.mountVolume(CARD));
    }

    @Test
    public void parsesPlatformStates() {
        // Read-only counts as mounted, "bad_removal" as removed, and a state without its own case,
        // such as checking, as unknown.
        assertEquals(SdCardState.SD_CARD_MOUNTED, BaseSdCardManager.parseState(Environment.MEDIA_MOUNTED_READ_ONLY));
        assertEquals(SdCardState.SD_CARD_REMOVED, BaseSdCardManager.parseState("bad_removal"));
        assertEquals(SdCardState.SD_CARD_UNMOUNTED, BaseSdCardManager.parseState(Environment.MEDIA_UNMOUNTED));
        assertEquals(SdCardState.SD_CARD_USB_SHARED, BaseSdCardManager.parseState(Environment.MEDIA_SHARED));
        assertEquals(SdCardState.SD_CARD_UNKNOWN, BaseSdCardManager.parseState(Environment.MEDIA_CHECKING));
    }

    @Test
    public void mapsMountServiceCodes() {
        // Built with nulls: mapping a result code needs none of the manager's collaborators.
        final MountServiceSdCardManager manager = new MountServiceSdCardManager(null, null, null);

        assertEquals(SdCardResult.SD_CARD_RESULT_SUCCEEDED, manager.toMountResult(0));
        assertEquals(SdCardResult.SD_CARD_RESULT_FAILED_NO_MEDIA, manager.toMountResult(-2));
        assertEquals(SdCardResult.SD_CARD_RESULT_FAILED_BUSY, manager.toMountResult(-7));
        assertEquals(SdCardResult.SD_CARD_RESULT_FAILED, manager.toMountResult(-8));
        // Codes with no mapping of their own, such as -8 or a positive 3, fall back to the plain
        // FAILED result.
        assertEquals(SdCardResult.SD_CARD_RESULT_FAILED, manager.toMountResult(3));
    }

    private static void grantMountPermissions() {
        HostHarness.grantPermissions(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.MOUNT_FORMAT_FILESYSTEMS);
    }

    private static CommandResult execute(final String line) {
        return BaseApplication.getInjector().getInstance(ScriptExecutor.class).execute(line);
    }
}
