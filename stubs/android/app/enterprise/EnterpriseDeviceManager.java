package android.app.enterprise;

/**
 * Stand-in for Samsung's enterprise device manager (the vendor SDK, not served): the version of
 * the MDM SDK the device offers (none until the host sets one).
 */
public class EnterpriseDeviceManager {
    private static String deviceVersion;

    /**
     * Host side: the MDM SDK version the simulated device offers, such as "5.5" or "4.0.1".
     */
    public static void setDeviceVersion(final String version) {
        deviceVersion = version;
    }

    /**
     * The device's MDM SDK version, or null on a device without it.
     */
    public String getEnterpriseSdkVer() {
        return deviceVersion;
    }
}
