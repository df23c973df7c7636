/*
 * Writes the error and its stack trace to the Android log at error level.
 */
package utils

import android.util.Log

/** Logs errors that the user is not told about. */
object ErrorReporter {
    @JvmStatic
    fun report(error: Throwable) {
        Log.e("flipboard", "reported error", error)
    }
}
