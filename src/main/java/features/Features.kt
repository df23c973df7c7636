/*
 * Reads "cards_enabled" from the shared preferences, which is off by default.
 */
package features

import flipboard.service.FlipboardManager

/** Whether card items open as cards; a setting. */
object Features {
    fun isEnabled(): Boolean = FlipboardManager.instance.sharedPreferences.getBoolean("cards_enabled", false)
}
