/*
 * Builds the classic section screen: a toolbar with the title, a description header, and a
 * SectionFeedView. It passes the presenter's lifecycle and state calls on to that feed. Activating
 * also makes the section the current one. Tapping the toolbar opens the section switcher.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.boards.SectionPresenter
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** The classic section view: a toolbar with the section's title, its header, then the feed. */
class SectionViewPresenter(
        navFrom: String,
        val navFromSection: Section?,
        val navFromItem: FeedItem?,
        val recordStateContualRefresh: Boolean,
        val section: Section,
        val showFollowButton: Boolean,
        val isHeaderVisible: Boolean,
        val isExternalLaunch: Boolean,
        val singleUrlSectionPicked: Boolean,
        val mockHomeCarousel: Boolean,
        val wasOpenSocialCard: Boolean,
        val shouldShowNewFollowerDialog: Boolean,
        val activity: FlipboardActivity
) : SectionPresenter {

    /**
     * Inflated with no parent, so the root's own layout params are dropped until the screen adds
     * it.
     */
    val view: View = LayoutInflater.from(activity).inflate(R.layout.section_view, null)
    val toolbar: Toolbar = view.findViewById(R.id.section_toolbar)
    /**
     * Created here and added to the layout's feed container in init.
     */
    private val feed = SectionFeedView(activity, section, navFrom)

    init {
        toolbar.title = section.title
        // Tapping anywhere on the toolbar opens the switcher.
        toolbar.setOnClickListener { openSectionSwitcher() }
        view.findViewById<TextView>(R.id.section_header_description).apply {
            text = section.description
            // Shown only when the header is wanted and the section has a description.
            visibility = if (isHeaderVisible && section.description != null) View.VISIBLE else View.GONE
        }
        view.findViewById<ViewGroup>(R.id.section_feed_container).addView(feed)
    }

    /**
     * A null saved state leaves the feed at its start.
     */
    override fun onCreate(savedState: Bundle?) = feed.restoreState(savedState)

    override fun setActive(active: Boolean, userVisible: Boolean) {
        feed.setActive(active)
        // Only activation updates the current section; deactivating leaves it as it is.
        if (active) FlipboardManager.instance.updateCurrentSection(section, null)
    }

    override fun getItems(): List<FeedItem> = feed.items()

    override fun saveState(): Bundle = feed.saveState()

    /**
     * True once a reload has replaced the feed's items since it was created.
     */
    override fun isStateDiscarded(): Boolean = feed.stateDiscarded

    /**
     * A restart counts as becoming both active and visible to the user.
     */
    override fun onRestart() = setActive(true, true)

    /**
     * Destroying the feed ends its load subscription.
     */
    override fun onDestroy() = feed.destroy()

    /** The section switcher sheet for the shown section, with its parent and the parent's subsections when it has them. */
    private fun openSectionSwitcher() {
        val meta = section.sectionMeta
        // A section with no parent in its meta gives a null parent. Otherwise the parent is
        // fetched through the user service using the meta's id, feed type, title and small image.
        val parent = meta.parent?.let { FlipboardManager.instance.userService.getSectionById(it.remoteid, it.feedType, it.title, null, it.image?.smallURL, false) }
        // Subsections that do not validate are dropped. When the meta has no subsections, null is
        // passed.
        FastSectionSwitcher(activity, section, parent, meta.subsections?.mapNotNull(::toValidSectionLink),
                ValidSectionLinkHandler(activity, "fast_section_switcher")).show()
    }
}
