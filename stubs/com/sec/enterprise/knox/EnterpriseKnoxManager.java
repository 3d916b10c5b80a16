package com.sec.enterprise.knox;

/**
 * Stand-in for the Knox SDK's entry point (Samsung's vendor SDK, not served): the device's Knox
 * version (none until the host sets one) and a manager per container.
 */
public class EnterpriseKnoxManager {
    private static String deviceVersion;

    /**
     * Host side: the Knox version the simulated device offers, such as "2.4".
     */
    public static void setDeviceVersion(final String version) {
        deviceVersion = version;
    }

    /**
     * The device's Knox version, or null on a device without Knox.
     */
    public String getVersion() {
        return deviceVersion;
    }

    /**
     * Ignores the id, unlike Knox, which returns that container's manager.
     */
    public EnterpriseContainerManager getEnterpriseContainerManager(final int containerId) {
        return new EnterpriseContainerManager();
    }
}
