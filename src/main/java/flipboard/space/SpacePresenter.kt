/*
 * Shows one section's feed as a full-bleed list and keeps its scroll position when the screen is
 * recreated. The list state travels in a Bundle under the key "list". setActive(false) stores it
 * in the view model's per-section map, and onCreate reads it back when the system gives no saved
 * state. Activating marks the section as current, onRestart just reactivates, and onDestroy
 * releases the feed.
 */
package flipboard.space

import android.os.Bundle
import android.view.View
import app.boards.SectionPresenter
import flipboard.activities.SectionActivity
import flipboard.activities.SectionFeedViewModel
import flipboard.gui.section.SectionFeedView
import flipboard.gui.section.SectionViewState
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * A space: the feed alone, under the given top padding. Its scroll position is kept in the view
 * model, so it comes back when the screen is recreated.
 */
class SpacePresenter(
        activity: SectionActivity,
        private val viewModel: SectionFeedViewModel,
        private val section: Section,
        navFrom: String,
        val navFromSection: Section?,
        val navFromItem: FeedItem?,
        val isExternalLaunch: Boolean,
        val mockHomeCarousel: Boolean,
        val wasOpenSocialCard: Boolean,
        topPadding: Int,
        val showHeader: Boolean
) : SectionPresenter {

    private val feed = SectionFeedView(activity, section, navFrom).apply {
        // With clipping off, items scroll up into the top padding instead of being cut at its
        // edge.
        clipToPadding = false
        setPadding(0, topPadding, 0, 0)
        fullBleed = true
    }
    val view: View = feed

    override fun onCreate(savedState: Bundle?) {
        // The system's saved state wins. When there is neither that nor a stored state, null is
        // passed.
        val state = savedState ?: viewModel.sectionStates[section]?.let { Bundle().apply { putParcelable("list", it.listState) } }
        feed.restoreState(state)
    }

    @Suppress("DEPRECATION")
    override fun setActive(active: Boolean, userVisible: Boolean) {
        feed.setActive(active)
        if (active) {
            FlipboardManager.instance.updateCurrentSection(section, null)
        } else {
            // This is read under the same "list" key that onCreate writes, so the two keys must
            // stay in step.
            viewModel.sectionStates[section] = SectionViewState(feed.saveState().getParcelable("list"))
        }
    }

    override fun getItems(): List<FeedItem> = feed.items()

    override fun saveState(): Bundle = feed.saveState()

    override fun isStateDiscarded(): Boolean = feed.stateDiscarded

    override fun onRestart() = setActive(true, true)

    override fun onDestroy() = feed.destroy()
}
