/*
 * Turns a count of seconds into an unpadded hours:minutes:seconds string.
 */
package com.tencent.tcr.sdk.plugin.utils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DurationFormatter {

    public static String formatDuration(long seconds) {
        // Example: 3725 gives 1 hour, 62-60=2 minutes and 3725-3720=5 seconds, so "1:2:5"; hours
        // do not wrap, so 90000 gives "25:0:0".
        long hours = TimeUnit.SECONDS.toHours(seconds);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.SECONDS.toHours(seconds) * 60;
        long remainingSeconds = TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.SECONDS.toMinutes(seconds) * 60;
        return String.format(Locale.ENGLISH, "%d:%d:%d", hours, minutes, remainingSeconds);
    }
}
