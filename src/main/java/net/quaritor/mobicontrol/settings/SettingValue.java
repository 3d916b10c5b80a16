/*
 * Wraps a stored setting's text and reads it back as text, integer or boolean; the factories store
 * numbers and booleans as their decimal or "true"/"false" text, which the readers parse back.
 */
package net.quaritor.mobicontrol.settings;

import com.google.common.base.Optional;

/**
 * A stored setting's value, kept as text; absent when the setting is not stored.
 */
public final class SettingValue {
    private final Optional<String> value;

    private SettingValue(final Optional<String> value) {
        this.value = value;
    }

    public static SettingValue of(final String value) {
        return new SettingValue(Optional.fromNullable(value));
    }

    public static SettingValue of(final boolean value) {
        return of(String.valueOf(value));
    }

    public static SettingValue fromInt(final int value) {
        return of(String.valueOf(value));
    }

    public Optional<String> getString() {
        return value;
    }

    /**
     * Absent also when the stored text is not a number.
     */
    public Optional<Integer> getInteger() {
        try {
            // Surrounding spaces are trimmed first: " 42 " gives 42, while "4x" gives absent.
            return value.isPresent() ? Optional.of(Integer.parseInt(value.get().trim())) : Optional.<Integer>absent();
        } catch (NumberFormatException e) {
            return Optional.absent();
        }
    }

    /**
     * "true" and "1" read as true, any other stored text as false.
     */
    public Optional<Boolean> getBoolean() {
        // Case is ignored for "true" only: "TRUE" and " 1 " read as true, "yes" and "0" as false.
        return value.isPresent()
                ? Optional.of("true".equalsIgnoreCase(value.get().trim()) || "1".equals(value.get().trim()))
                : Optional.<Boolean>absent();
    }
}
