/*
 * Maps integer result codes from the E-FOTA result broadcast to entries. Each entry pairs its code
 * with two string resources and two message types, one of each for the enrollment case and one for
 * the upgrade case. SamsungEfotaResultCodeHandler picks the enrollment or upgrade pair from the
 * stored state and derives success from the code. Codes 0 to 8 each have exactly one entry, and
 * any other code has none.
 */
package net.quaritor.mobicontrol.efota;

import com.google.common.base.Optional;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.common.res.R;

import org.jetbrains.annotations.NotNull;

public enum UpdateStatus {
    ERROR_UPDATE_FOTA_NONE(0,
            R.string.error_enroll_fota_none, R.string.error_update_fota_none,
            MessageType.EFOTA_ENROLMENT_DELIVERED, MessageType.EFOTA_UPGRADE_DELIVERED),

    ERROR_UPDATE_FOTA_UNKNOWN_SERVER(1,
            R.string.error_enroll_fota_unknown_server, R.string.error_update_fota_unknown_server,
            MessageType.EFOTA_ENROLMENT_FAILURE, MessageType.EFOTA_UPGRADE_FAILURE),

    ERROR_UPDATE_FOTA_ENABLED_BY_OTHER_ADMIN(2,
            R.string.error_enroll_fota_enabled_by_other_admin, R.string.error_update_fota_enabled_by_other_admin,
            MessageType.EFOTA_ENROLMENT_FAILURE, MessageType.EFOTA_UPGRADE_FAILURE),

    ERROR_UPDATE_FOTA_INVALID_PARAMETER(3,
            R.string.error_enroll_fota_invalid_parameter, R.string.error_update_fota_invalid_parameter,
            MessageType.EFOTA_ENROLMENT_FAILURE, MessageType.EFOTA_UPGRADE_FAILURE),

    ERROR_UPDATE_FOTA_UNKNOWN(4,
            R.string.error_enroll_fota_unknown, R.string.error_update_fota_unknown,
            MessageType.EFOTA_ENROLMENT_FAILURE, MessageType.EFOTA_UPGRADE_FAILURE),

    /**
     * Declaration order differs from code order; lookups match on statusCode, so reordering
     * entries does not change results, although ordinal() and values() order would change.
     */
    STATUS_UPDATE_FOTA_FAILURE(8,
            R.string.status_update_fota_failure, R.string.status_update_fota_failure,
            MessageType.EFOTA_ENROLMENT_FAILURE, MessageType.EFOTA_UPGRADE_FAILURE),

    STATUS_UPDATE_FOTA_ALREADY_LATEST_VERSION(6,
            R.string.status_enrolled_fota_already_latest_version, R.string.status_update_fota_already_latest_version,
            MessageType.EFOTA_ENROLMENT_SUCCESS, MessageType.EFOTA_UPGRADE_SUCCESS),

    /**
     * Success and failure (8) use the same text resource for enrollment and upgrade, and only the
     * event type tells them apart.
     */
    STATUS_UPDATE_FOTA_SUCCESS(5,
            R.string.status_update_fota_success, R.string.status_update_fota_success,
            MessageType.EFOTA_ENROLMENT_SUCCESS, MessageType.EFOTA_UPGRADE_SUCCESS),

    STATUS_UPDATE_FOTA_PROCESSING(7,
            R.string.status_enroll_fota_processing, R.string.status_update_fota_processing,
            MessageType.EFOTA_ENROLMENT_PROCESSING, MessageType.EFOTA_UPGRADE_PROCESSING),
    ;
    private int statusCode;
    /**
     * enrollMsg and upgradeMsg are Android string resource ids, which the handler resolves with
     * Context.getString.
     */
    private int enrollMsg;
    private int upgradeMsg;
    private MessageType enrollEvent;
    private MessageType upgradeEvent;

    private UpdateStatus(int statusCode,
                         int enrollMsg,
                         int upgradeMsg,
                         MessageType enrollEvent,
                         MessageType upgradeEvent) {
        this.statusCode = statusCode;
        this.enrollMsg = enrollMsg;
        this.upgradeMsg = upgradeMsg;
        this.enrollEvent = enrollEvent;
        this.upgradeEvent = upgradeEvent;
    }

    @NotNull
    public static Optional<UpdateStatus> from(int code) {
        Optional<UpdateStatus> value = Optional.absent();
        for (UpdateStatus status : values()) {
            if (status.statusCode == code) {
                value = Optional.of(status);
                break;
            }
        }
        return value;
    }

    public MessageType getEnrollEvent() {
        return enrollEvent;
    }

    public MessageType getUpgradeEvent() {
        return upgradeEvent;
    }

    public int getEnrollMsg() {
        return enrollMsg;
    }

    public int getUpgradeMsg() {
        return upgradeMsg;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
