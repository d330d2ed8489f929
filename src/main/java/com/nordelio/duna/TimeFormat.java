/*
 * Renders milliseconds as m:ss, or as h:mm:ss from one hour up, dropping any part of a second.
 */
package com.nordelio.duna;

import java.util.Locale;

final class TimeFormat {

    /**
     * 0 gives "0:00", 187,000 ms gives "3:07", 3,723,000 ms gives "1:02:03".
     */
    static String format(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        // The modulo keeps minutes under 60 once hours hold the rest.
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
