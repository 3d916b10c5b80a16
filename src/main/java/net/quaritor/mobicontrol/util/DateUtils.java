/*
 * Static date formatting, and TimeUnit conversions that saturate at the long range instead of
 * overflowing.
 */
package net.quaritor.mobicontrol.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Date formatting, and the time units of server schedules: times in seconds since the epoch,
 * periods in minutes.
 */
public final class DateUtils {
    private DateUtils() { }

    public static String formatDate(final Date date) {
        // A fresh formatter per call shares no state across threads; Locale.US keeps ASCII digits,
        // and the device's default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    public static long toMillis(final long seconds) {
        // 90 seconds give 90000; toPeriodMillis(5) gives 300000.
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    public static long toPeriodMillis(final long minutes) {
        return TimeUnit.MINUTES.toMillis(minutes);
    }
}
