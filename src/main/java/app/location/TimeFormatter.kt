/*
 * Formats a count of seconds as clock text for durations.
 */
package app.location

import java.util.Locale

object TimeFormatter {
    /** Seconds as "mm:ss", or as "h:mm:ss" from an hour on. */
    @JvmStatic
    fun formatDuration(seconds: Int): CharSequence = if (seconds >= 3600) {
        // For example, 3725 gives 3725/3600 = 1 hour, 3725/60 % 60 = 2 minutes and 3725 % 60 = 5
        // seconds, so "1:02:05". Locale.US keeps the digits ASCII.
        String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    } else {
        // For example, 125 gives "02:05", and 3599 gives "59:59". The minutes are not wrapped
        // below an hour.
        String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
