/*
 * The contract between the section screen and whatever shows a section's feed: lifecycle calls,
 * visibility, items and saved state.
 */
package app.boards

import android.os.Bundle
import flipboard.model.FeedItem

/** What the section screen asks of the part that shows a section's feed. */
interface SectionPresenter {
    fun onCreate(savedState: Bundle?)

    /**
     * The two flags are passed apart, so being active and being seen by the user can differ.
     */
    fun setActive(active: Boolean, userVisible: Boolean)

    fun getItems(): List<FeedItem>?

    fun saveState(): Bundle?

    fun isStateDiscarded(): Boolean

    fun onRestart()

    fun onDestroy()
}
