/*
 * Answers questions about the device. The vendor and ownership modes are fixed at construction;
 * the serial number, OS level and network addresses are read fresh from the platform on every
 * call. Both address getters share getActiveInterfaces, so both skip interfaces that are down or
 * are loopback. Both return "" rather than null when nothing matches.
 */
package net.quaritor.mobicontrol.device;

import android.os.Build;

import com.google.common.base.Optional;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
        // The field is a read-only view of the caller's set, so later changes the caller makes to
        // that set still show through.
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
        // Build.UNKNOWN marks a serial the platform withholds, and it maps to absent just as null
        // does.
        return Build.UNKNOWN.equals(serial) ? Optional.<String>absent() : Optional.fromNullable(serial);
    }

    /**
     * True when the device's Android is older than the agent supports (the manifest's minSdkVersion, 19).
     */
    public boolean isNonCompatible() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /**
     * The index-th IPv4 address of the network interfaces that are up (loopback left out), or ""
     * when there are fewer.
     */
    public String getIpAddress(final int index) {
        final List<String> addresses = new ArrayList<>();
        for (final NetworkInterface networkInterface : getActiveInterfaces()) {
            for (final InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    addresses.add(address.getHostAddress());
                }
            }
        }
        return index < addresses.size() ? addresses.get(index) : "";
    }

    /**
     * The hardware address of the first active interface that has one (aa:bb:cc:dd:ee:ff), or "".
     */
    public String getMacAddress() {
        for (final NetworkInterface networkInterface : getActiveInterfaces()) {
            try {
                final byte[] address = networkInterface.getHardwareAddress();
                if (address != null && address.length > 0) {
                    final StringBuilder mac = new StringBuilder();
                    for (final byte part : address) {
                        // Each byte prints as two lowercase hex digits, and a negative byte prints
                        // as its unsigned value, so {0x0A, -1} gives "0a:ff". A colon goes before
                        // every byte except the first.
                        mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02x", part));
                    }
                    return mac.toString();
                }
            } catch (SocketException e) {
                // this interface went away; the next one may answer
            }
        }
        return "";
    }

    private static List<NetworkInterface> getActiveInterfaces() {
        final List<NetworkInterface> active = new ArrayList<>();
        try {
            for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    active.add(networkInterface);
                }
            }
        } catch (SocketException e) {
            // the interfaces can't be listed: none counts as active
        }
        return active;
    }
}
