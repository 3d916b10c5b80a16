/*
 * Immutable pair of a password quality and a minimum length, read from storage or from the device
 * and handed to DevicePolicyManager by the policy processor; NONE is the value used to lift all
 * requirements.
 */
package net.quaritor.mobicontrol.auth;

import android.app.admin.DevicePolicyManager;

/**
 * A password policy: the quality (a DevicePolicyManager PASSWORD_QUALITY_ value) and minimum length.
 */
public class PasswordPolicy {
    /** No password required. */
    public static final PasswordPolicy NONE = new PasswordPolicy(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, 0);

    private final int passwordQuality;
    private final int passwordMinimumLength;

    public PasswordPolicy(final int passwordQuality, final int passwordMinimumLength) {
        this.passwordQuality = passwordQuality;
        this.passwordMinimumLength = passwordMinimumLength;
    }

    public int getPasswordQuality() {
        return passwordQuality;
    }

    public int getPasswordMinimumLength() {
        return passwordMinimumLength;
    }

    @Override
    public String toString() {
        // The quality is printed in hex, so a quality of 16 with length 6 prints "quality=0x10
        // minLength=6".
        return "quality=0x" + Integer.toHexString(passwordQuality) + " minLength=" + passwordMinimumLength;
    }
}
