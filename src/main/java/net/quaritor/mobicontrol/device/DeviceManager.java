/*
 * Wraps device policy calls so that a refusal surfaces as a checked DeviceManagerException.
 */
package net.quaritor.mobicontrol.device;

import android.app.admin.DevicePolicyManager;

import com.google.inject.Inject;

/**
 * Device actions the agent takes through the device policy manager.
 */
public class DeviceManager {
    private final DevicePolicyManager devicePolicyManager;

    @Inject
    public DeviceManager(final DevicePolicyManager devicePolicyManager) {
        this.devicePolicyManager = devicePolicyManager;
    }

    public void lockScreen() throws DeviceManagerException {
        try {
            // A SecurityException from lockNow is rethrown as a DeviceManagerException, with the
            // original kept as its cause.
            devicePolicyManager.lockNow();
        } catch (SecurityException e) {
            throw new DeviceManagerException("The device refused to lock the screen", e);
        }
    }
}
