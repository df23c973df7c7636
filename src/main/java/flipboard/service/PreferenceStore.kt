/*
 * Gives Kotlin code the settings store of the FlipboardManager instance.
 */
package flipboard.service

import android.content.SharedPreferences

/** The app's settings and the flags it keeps on the device. */
object PreferenceStore {
    fun sharedPreferences(): SharedPreferences = FlipboardManager.instance.sharedPreferences
}
