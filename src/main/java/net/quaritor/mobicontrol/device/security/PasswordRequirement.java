package net.quaritor.mobicontrol.device.security;

/**
 * The state of the device's credential storage: usable, or waiting for a password.
 */
public enum PasswordRequirement {
    USABLE,
    REQUIRE_STORAGE_PASSWORD
}
