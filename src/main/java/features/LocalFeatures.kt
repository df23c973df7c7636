/*
 * Decides whether local topics are turned on and whether the device can support them.
 */
package features

import android.content.pm.PackageManager
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore

/** Local topics: on unless a setting turns them off, and only on devices that can find themselves. */
object LocalFeatures {
    /**
     * The setting is read from PreferenceStore's preferences, which is on by default.
     */
    fun isEnabled(): Boolean = PreferenceStore.sharedPreferences().getBoolean("local_topics_enabled", true)

    /**
     * Asks the package manager whether the device has any location hardware.
     */
    fun isSupported(): Boolean = FlipboardManager.instance.appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)
}
