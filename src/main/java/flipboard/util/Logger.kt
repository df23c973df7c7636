/*
 * Writes info-level messages to the Android log under one tag, shared through main().
 */
package flipboard.util

import android.util.Log

class Logger private constructor(private val tag: String) {

    fun log(message: String) {
        Log.i(tag, message)
    }

    companion object {
        private val MAIN = Logger("flipboard")

        @JvmStatic
        fun main() = MAIN
    }
}
