package flipboard.service

import android.content.SharedPreferences
import java.util.concurrent.TimeUnit

/** The app's remote configuration: its defaults, which a setting of the same name overrides. */
object RemoteConfig {
    class Config(private val settings: SharedPreferences) {
        val locationIntervalMs: Long
            get() = settings.getLong("location_interval_ms", TimeUnit.MINUTES.toMillis(15))
        val maxFavoritesCount: Int
            get() = settings.getInt("max_favorites_count", 10)
        val disableLocationMonitoring: Boolean
            get() = settings.getBoolean("disable_location_monitoring", false)
        /** The locales (as LocaleUtils names them) where local topics are offered. */
        val locationAvailableLocales: Set<String>
            get() = settings.getStringSet("location_available_locales", null) ?: setOf("en_US", "en_GB", "en_CA", "en_AU")
    }

    fun current() = Config(PreferenceStore.sharedPreferences())
}
