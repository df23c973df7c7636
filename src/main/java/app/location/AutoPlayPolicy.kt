/*
 * Reads the "auto_play_video" preference from the app's shared preferences.
 */
package app.location

import flipboard.service.FlipboardManager

/** Whether videos start by themselves: the user's setting, on unless turned off. */
object AutoPlayPolicy {
    @JvmStatic
    fun isEnabled(): Boolean = FlipboardManager.instance.sharedPreferences.getBoolean("auto_play_video", true)
}
