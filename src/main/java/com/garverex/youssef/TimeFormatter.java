/*
 * Formats a count of seconds for the time labels.
 */
package com.garverex.youssef;

final class TimeFormatter {
    private TimeFormatter() {
    }

    // Seconds as "m:ss"; minutes are not wrapped into hours.
    static String format(int seconds) {
        int s = seconds % 60;
        // For example, 125 gives 2:05 and 3725 gives 62:05.
        return seconds / 60 + (s < 10 ? ":0" : ":") + s;
    }
}
