package net.quaritor.comm;

/**
 * Stand-in for the comm library's message types (the maker's library, not served): the types the
 * agent sends, with their wire values.
 */
public enum MessageType {
    CUSTOM_MESSAGE(1),
    DEVICE_ERROR(2),
    FEATURE_NOT_SUPPORTED(3),
    EFOTA_ENROLMENT_PROCESSING(10),
    EFOTA_ENROLMENT_DELIVERED(11),
    EFOTA_ENROLMENT_SUCCESS(12),
    EFOTA_ENROLMENT_FAILURE(13),
    EFOTA_UPGRADE_PROCESSING(20),
    EFOTA_UPGRADE_DELIVERED(21),
    EFOTA_UPGRADE_SUCCESS(22),
    EFOTA_UPGRADE_FAILURE(23);

    private final int value;

    MessageType(final int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
}
