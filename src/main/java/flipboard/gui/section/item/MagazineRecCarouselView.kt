/*
 * Shows a feed item's child magazines in a horizontal carousel that snaps to items, with a fixed
 * header and subheader. bind stores the section and item, puts each child that has a social id
 * into the shared social index, and installs a new adapter over the children. When a scroll comes
 * to rest, the scroll listener sends the visible slice of children to the usage tracker. setActive
 * records the section view and starts or stops autoplay. bind must run before scrolling or
 * setActive, because both read the lateinit section and feedItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.location.AutoPlayController
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import impressions.ImpressionLogger

class MagazineRecCarouselView(context: Context) : ConstraintLayout(context), FeedItemView, ImpressionLogger {
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    private lateinit var section: Section
    private lateinit var feedItem: FeedItem
    private val rootView: View = LayoutInflater.from(context)
        .inflate(R.layout.mag_rec_card_carousel_view, this)

    private val headerView: FLTextView = rootView.findViewById(R.id.magazine_rec_framing_header)
    private val subheaderView: FLTextView = rootView.findViewById(R.id.magazine_rec_framing_subheader)
    private val carouselList: RecyclerView = rootView.findViewById(R.id.magazine_carousel_list)
    private val layoutManager = LinearLayoutManager(context,
        LinearLayoutManager.HORIZONTAL, false)

    init {
        carouselList.layoutManager = layoutManager
        // Set up once: a second snap helper on the list throws, and decorations would add up.
        LinearSnapHelper().attachToRecyclerView(carouselList)
        context.resources.getDimensionPixelSize(R.dimen.spacing_24).let {
            carouselList.addItemDecoration(SpacingItemDecoration(it))
        }

        carouselList.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // A null child list is skipped entirely, so nothing is reported.
                    feedItem.items?.let { feedItemList ->
                        val firstIndex = layoutManager.findFirstVisibleItemPosition().coerceIn(0, feedItemList.size - 1)
                        val lastIndex = layoutManager.findLastVisibleItemPosition().coerceIn(0, feedItemList.size - 1)
                        // Both positions are clamped to the list bounds. A NO_POSITION result of
                        // -1 becomes 0. For example, visible positions 2 to 4 in a list of 10 give
                        // subList(2, 5), which holds three items.
                        val visibleList = feedItemList.subList(firstIndex, lastIndex + 1)

                        sectionViewUsageTracker?.trackVisibleItems(visibleList, feedItem)
                    }
                }
            }
        })
    }

    /**
     * Children with no section or no socialId are dropped. When two children share an id,
     * associateBy keeps the later one.
     */
    private fun indexBySocialId(feedItems: List<FeedItem>) {
        feedItems
            .filter { it.section?.socialId != null }
            .associateBy { it.section!!.socialId!! }
            .let {
                // The resulting id-to-item map is passed to the process-wide FlipboardManager
                // social index.
                FlipboardManager.instance.socialIndex.setIndex(it)
            }
    }

    /**
     * Becoming active logs the carousel with its insert index. Either way the call returns the
     * requested state unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            sectionViewUsageTracker?.trackSection(section, feedItem, "pageboxCarousel", "recommended_topic_magazines", feedItem.itemInsertIndex)
            AutoPlayController.activityOf(this).startAutoPlay(false, false)
        } else {
            AutoPlayController.activityOf(this).stopAutoPlay()
        }
        return active
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun isSticky(): Boolean = false

    override fun canScrollBackward(offset: Int): Boolean {
        return false
    }

    override fun bind(parentSection: Section?, section: Section, feedItem: FeedItem) {
        this.section = section
        this.feedItem = feedItem

        headerView.text = context.getString(R.string.topic_rec_card_value_prop_header)
        subheaderView.text = context.getString(R.string.magazine_recommendation_default_framing_subheader)

        // Indexing runs on every bind, so the shared index reflects the most recently bound
        // carousel.
        feedItem.items?.let { indexBySocialId(it) }

        // A new adapter is built on each bind, and a null child list becomes an empty carousel.
        carouselList.adapter = MagazineRecCarouselAdapter(section, feedItem.items ?: emptyList())
    }


}
