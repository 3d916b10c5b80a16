/*
 * Turns the policy manager's storage encryption status into two answers: whether storage is
 * encrypted, and whether encryption is under way.
 */
package net.quaritor.mobicontrol.am;

import android.app.admin.DevicePolicyManager;

import com.google.inject.Inject;

/**
 * The device's storage encryption state.
 */
public class StorageEncryptionProcessor {
    private final DevicePolicyManager devicePolicyManager;

    @Inject
    public StorageEncryptionProcessor(final DevicePolicyManager devicePolicyManager) {
        this.devicePolicyManager = devicePolicyManager;
    }

    public boolean isEncrypted() {
        final int status = devicePolicyManager.getStorageEncryptionStatus();
        // Three active statuses count as encrypted, including default-key and per-user encryption;
        // any other status, such as inactive or unsupported, does not.
        return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
                || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
    }

    public boolean isEncryptionInProgress() {
        // Only the activating status counts as in progress, so already encrypted storage returns
        // false here.
        return devicePolicyManager.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING;
    }
}
