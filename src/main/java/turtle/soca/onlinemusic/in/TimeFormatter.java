/*
 * Formats a duration for display: 65000 ms gives 1:05 and 3725000 ms gives 1:02:05. Leftover
 * milliseconds are dropped, so 1999 ms shows 0:01.
 */
package turtle.soca.onlinemusic.in;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * m:ss, or h:mm:ss from an hour on; a negative time counts as 0.
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }

        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
