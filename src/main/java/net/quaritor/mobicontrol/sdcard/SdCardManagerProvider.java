/*
 * Guice Provider that builds a new SdCardManager on each get call and logs the chosen class's
 * simple name. Selection reads three facts: the interface descriptor of the "mount" system
 * service, whether MOUNT_FORMAT_FILESYSTEMS is granted, and the SDK level. A Zebra vendor from
 * DeviceInfo adds one more branch. Checks run from most to least specific, so the first match
 * wins.
 */
package net.quaritor.mobicontrol.sdcard;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.os.storage.IStorageManager;

import com.google.inject.Inject;
import com.google.inject.Provider;

import net.quaritor.mobicontrol.device.DeviceInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.macro.BaseMacroEnvironment;
import net.quaritor.mobicontrol.platform.Vendor;

/**
 * Picks the SD card manager for the device by the interface its "mount" service offers and by
 * whether the app holds the platform's format permission (a platform-signed build). Without a
 * mount service of either kind it lists the app's external files dirs (API 21+) or nothing.
 */
public class SdCardManagerProvider implements Provider<SdCardManager> {
    private static final String MOUNT_SERVICE = "mount";

    private final Context context;
    private final DeviceInfo deviceInfo;
    private final BaseMacroEnvironment environment;
    private final Logger logger;

    @Inject
    SdCardManagerProvider(final Context context, final DeviceInfo deviceInfo, final BaseMacroEnvironment environment,
                          final Logger logger) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.environment = environment;
        this.logger = logger;
    }

    @Override
    public SdCardManager get() {
        final SdCardManager manager = select();
        logger.info("[SdCardManagerProvider][get] %s", manager.getClass().getSimpleName());
        return manager;
    }

    private SdCardManager select() {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Null when the service is absent or unreachable, which skips both descriptor branches.
        final String service = getMountServiceDescriptor();
        // checkCallingOrSelfPermission also counts a permission held by this app itself, so it
        // works outside a binder call.
        final boolean platform = context.checkCallingOrSelfPermission(Manifest.permission.MOUNT_FORMAT_FILESYSTEMS)
                == PackageManager.PERMISSION_GRANTED;
        final int sdk = Build.VERSION.SDK_INT;
        // API 26 and 27 only; an IStorageManager service outside that range or without the
        // permission falls through to the Generic50/Null choice at the end.
        if (IStorageManager.Stub.DESCRIPTOR.equals(service) && platform && sdk >= Build.VERSION_CODES.O
                && sdk <= Build.VERSION_CODES.O_MR1) {
            return new Enterprise80SdCardManager(activityManager, logger, environment, context);
        }
        if (IMountService.Stub.DESCRIPTOR.equals(service)) {
            // Order matters: a Zebra device on API 23 with the permission gets Enterprise60,
            // because this check comes before the vendor check.
            if (platform && sdk >= Build.VERSION_CODES.M) {
                return new Enterprise60SdCardManager(activityManager, logger, environment, context);
            }
            if (platform && deviceInfo.getVendor() == Vendor.ZEBRA) {
                return new Enterprise41SdCardManager(activityManager, logger, environment);
            }
            if (platform) {
                return new MountServiceSdCardManager(activityManager, logger, environment);
            }
            // Without the permission, API 19 (KitKat) and up get the Context-based manager and
            // older levels get the legacy one.
            return sdk >= Build.VERSION_CODES.KITKAT
                    ? new ContextSdCardManager(context, activityManager, logger, environment)
                    : new LegacySdCardManager(activityManager, logger, environment);
        }
        // Reached with no mount service, an unreachable one, or an IStorageManager that matched no
        // branch; API 21 (Lollipop) and up get Generic50.
        return sdk >= Build.VERSION_CODES.LOLLIPOP
                ? new Generic50SdCardManager(context, activityManager, logger, environment)
                : new NullSdCardManager(context, activityManager, logger, environment);
    }

    /**
     * The interface the "mount" service offers, or null when there is none.
     */
    private String getMountServiceDescriptor() {
        final IBinder service = ServiceManager.getService(MOUNT_SERVICE);
        try {
            return service == null ? null : service.getInterfaceDescriptor();
        } catch (RemoteException e) {
            logger.error(e, "[SdCardManagerProvider][getMountServiceDescriptor] mount service unreachable");
            return null;
        }
    }
}
