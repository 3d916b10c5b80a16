/*
 * DeviceSecurityManager maps a secure keyguard to USABLE and any other keyguard to
 * REQUIRE_STORAGE_PASSWORD.
 */
package net.quaritor.mobicontrol.device.security;

/**
 * The state of the device's credential storage: usable, waiting for its own password, or waiting
 * for the device's lock password.
 */
public enum PasswordRequirement {
    USABLE,
    REQUIRE_STORAGE_PASSWORD,
    REQUIRE_DEVICE_PASSWORD
}
