/*
 * Builds a fresh Config on each access from the current settings and the signed-in user's server
 * config. Its local-topic getters read settings on every call, so a written override takes effect
 * at once; the video and legal values come only from the server config.
 */
package flipboard.service

import android.content.SharedPreferences
import java.util.concurrent.TimeUnit

/**
 * The app's configuration: what the content server sends with the signed-in user, and the
 * defaults of the local-topic settings, which a setting of the same name overrides.
 */
object RemoteConfig {
    class Config(private val settings: SharedPreferences, private val server: AppConfig?) {
        /**
         * Defaults to 15 minutes, 900000 ms, when the setting is absent.
         */
        val locationIntervalMs: Long
            get() = settings.getLong("location_interval_ms", TimeUnit.MINUTES.toMillis(15))
        val maxFavoritesCount: Int
            get() = settings.getInt("max_favorites_count", 10)
        val disableLocationMonitoring: Boolean
            get() = settings.getBoolean("disable_location_monitoring", false)
        /** The locales (as LocaleUtils names them) where local topics are offered. */
        val locationAvailableLocales: Set<String>
            get() = settings.getStringSet("location_available_locales", null) ?: setOf("en_US", "en_GB", "en_CA", "en_AU")
        /** Seconds of the "up next" countdown at the end of a video. */
        val playerAutoPlayCountDownSeconds: Int
            get() = server?.playerAutoPlayCountDownSeconds ?: 5
        /** The legal pages. */
        val copyrightUrl: String?
            get() = server?.copyrightUrl
        val trademarkUrl: String?
            get() = server?.trademarkUrl
    }

    /**
     * When the user's config is null, the countdown falls back to 5 seconds and both legal URLs
     * are null.
     */
    @JvmStatic
    fun current() = Config(PreferenceStore.sharedPreferences(), FlipboardManager.instance.user.config)

    val config: Config
        get() = current()
}

/** The config the content server sends with the user. */
class AppConfig(val playerAutoPlayCountDownSeconds: Int?, val copyrightUrl: String?, val trademarkUrl: String?)
