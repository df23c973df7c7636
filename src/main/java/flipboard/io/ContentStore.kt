/*
 * Keeps the favorite section ids as one string set in shared preferences.
 */
package flipboard.io

import flipboard.service.PreferenceStore

/** The sections the user put on the home screen as favorites, kept on the device. */
object ContentStore {
    private const val FAVORITES = "home_favorites"

    fun favorites(): Set<String> = PreferenceStore.sharedPreferences().getStringSet(FAVORITES, null) ?: emptySet()

    fun favoritesCount(): Int = favorites().size

    fun addFavorites(remoteIds: Collection<String>) {
        // Writes a new union set, so duplicates collapse, and apply saves it in the background.
        PreferenceStore.sharedPreferences().edit().putStringSet(FAVORITES, favorites() + remoteIds).apply()
    }
}
