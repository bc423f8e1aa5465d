/*
 * Locale.US keeps the digits ASCII whatever the device language.
 */
package com.mivorio.dev693312.app717373;

import java.util.Locale;

final class TimeFormat {
    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    static String format(int millis) {
        // Negative input counts as 0; e.g. 3725000 ms is 3725 s, giving "1:02:05", while 125000
        // gives "2:05".
        int seconds = Math.max(0, millis) / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
