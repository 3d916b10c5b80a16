package net.quaritor.mobicontrol.device;

import android.os.Build;

import com.google.common.base.Optional;

import java.util.Collections;
import java.util.Set;

import net.quaritor.mobicontrol.platform.DeviceOwnership;
import net.quaritor.mobicontrol.platform.Vendor;

/**
 * What the agent knows of the device it runs on.
 */
public class DeviceInfo {
    private final Vendor vendor;
    private final Set<DeviceOwnership> ownerships;

    public DeviceInfo(final Vendor vendor, final Set<DeviceOwnership> ownerships) {
        this.vendor = vendor;
        this.ownerships = Collections.unmodifiableSet(ownerships);
    }

    public Vendor getVendor() {
        return vendor;
    }

    public Set<DeviceOwnership> getOwnerships() {
        return ownerships;
    }

    /**
     * The device's serial number, absent where the device does not tell it.
     */
    public Optional<String> getSerialNumber() {
        final String serial = Build.getSerial();
        return Build.UNKNOWN.equals(serial) ? Optional.<String>absent() : Optional.fromNullable(serial);
    }

    /**
     * True when the device's Android is older than the agent supports (the manifest's minSdkVersion, 19).
     */
    public boolean isNonCompatible() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }
}
