/*
 * Shows a section's items in a RecyclerView. Its adapter puts one pull-to-refresh page in front of
 * the feed adapter. The feed adapter uses a layout id as each item's view type, builds the view in
 * code or by inflation, binds it, and switches modules and ads on and off as they attach and
 * detach. setActive follows the section's finished loads while the view is shown, and destroy
 * stops following them. Touch dispatch sets the refresh page's height from a pull and starts a
 * reload when the pull is released past a threshold.
 */
package flipboard.gui.section

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.item.AdItemView
import activation.ModuleItemView
import flipboard.gui.section.item.AdSlot
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.DiscoveryModuleHolder
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.MagazineRecCarouselView
import flipboard.gui.section.item.ModuleLayout
import flipboard.gui.section.item.MraidAdView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.AdTracking
import flipboard.service.Section
import flipboard.service.loadSection
import impressions.ImpressionLogger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import listeners.VisibilityListener
import packages.PackageAdapter
import packages.TileItem

/**
 * The list of a section's items, each in the view for its type. While active it follows the
 * section's loads.
 */
class SectionFeedView(private val activity: FlipboardActivity, val section: Section, private val navFrom: String) : RecyclerView(activity) {

    /**
     * The single feed adapter; items() and every resubmit go through it.
     */
    private val feedAdapter = FeedAdapter()
    /**
     * One tracker shared by every carousel and discovery module this view builds.
     */
    private val usageTracker = SectionViewUsageTracker(section)
    /**
     * The subscription to the section's load events; it is null while the view is inactive.
     */
    private var loads: Disposable? = null
    /** Set when a reload replaced the items, so a saved scroll position no longer fits. */
    var stateDiscarded = false
        /**
         * It is only ever set to true, after the first finished load while the view is active.
         */
        private set
    /** Set by the presenter: image items fill their page, with light text over them. */
    var fullBleed = false

    init {
        // A fixed id lets the framework's view-state saving recognise this view.
        id = R.id.section_feed
        layoutManager = LinearLayoutManager(activity)
        // The refresh page is at adapter position 0 and the feed's items come after it, so list
        // positions are one ahead of feed positions.
        adapter = ConcatAdapter(RefreshAdapter(), feedAdapter)
        // The items already loaded show right away, before the view is first activated.
        feedAdapter.submit(section.getItems())
    }

    fun setActive(active: Boolean) {
        // Any earlier subscription is dropped first, so repeated calls never stack subscriptions.
        loads?.dispose()
        loads = null
        if (active) {
            // Resubmits on activation to pick up loads that finished while the view was inactive.
            feedAdapter.submit(section.getItems())
            loads = section.getEventBus().events()
                    .filter { it is Section.Event.LoadFinished }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // A finished load replaces the list, so a scroll position saved earlier
                        // may point to other items.
                        stateDiscarded = true
                        feedAdapter.submit(section.getItems())
                    }
        }
    }

    fun items(): List<FeedItem> = feedAdapter.items

    /**
     * restoreState reads the same "list" key.
     */
    fun saveState(): Bundle = Bundle().apply { putParcelable("list", layoutManager?.onSaveInstanceState()) }

    @Suppress("DEPRECATION")
    fun restoreState(state: Bundle?) {
        // A null bundle or a missing key leaves the scroll position as it is.
        state?.getParcelable<android.os.Parcelable>("list")?.let { layoutManager?.onRestoreInstanceState(it) }
    }

    /**
     * Deactivating drops the load subscription, which is all the cleanup this view does.
     */
    fun destroy() = setActive(false)

    /** An item's view, or the holder of its view (discovery modules). */
    private class Holder(view: View, val slot: Any = view) : ViewHolder(view)

    /**
     * Turns each item into a view type, builds views for those types, and binds them.
     */
    private inner class FeedAdapter : Adapter<Holder>() {
        var items: List<FeedItem> = emptyList()

        fun submit(newItems: List<FeedItem>) {
            items = newItems
            // Rebinds every row, since there is no per-item diff.
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        // The view type is a layout id, and the order of the tests decides the type. An item that
        // is both an image and a video gets the image layout. An "ad" without assets falls through
        // to the later tests and ends up with the text layout.
        override fun getItemViewType(position: Int) = when {
            items[position].isImage -> R.layout.item_image_phone
            items[position].isType("audio") -> R.layout.item_audio
            items[position].isType("ad") && items[position].flintAd?.assets != null -> R.layout.item_ad
            items[position].isType("mraid") -> R.layout.item_mraid_ad
            items[position].isVideo -> R.layout.layout_video_item_single
            items[position].isType("sectionLink") -> R.layout.item_section_link
            // The layout the module's holder inflates: a grid, or a carousel of square tiles on the
            // default page template, else of tall ones.
            items[position].isType("discovery") -> when {
                // A "grid" module layout wins over the page template.
                items[position].moduleLayout == "grid" -> R.layout.standard_square_aspect_disco_mod_grid
                items[position].pageTemplate == SectionPageTemplates.default -> R.layout.standard_square_aspect_disco_mod_carousel
                else -> R.layout.tall_large_aspect_disco_mod_carousel
            }
            items[position].isType("magazineCarousel") -> R.layout.mag_rec_card_carousel_view
            items[position].isType("package") -> R.layout.item_package
            else -> R.layout.item_feed_text
        }

        // The MRAID ad's, the video item's and the modules' views are made in code; the ad takes
        // the whole height the feed gives it, and its view (bound once) is never reused for another.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = when (viewType) {
            // The MRAID ad gets the full width and the fixed ad item height. It is marked not
            // recyclable, so its view is never rebound to another item.
            R.layout.item_mraid_ad -> Holder(MraidAdView(parent.context).apply { layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.ad_item_height)) }).apply { setIsRecyclable(false) }
            // The video view takes the full width and its content's height.
            R.layout.layout_video_item_single -> Holder(VideoItemView(parent.context).apply { layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) })
            // The three module types differ only in the template and layout they pass. Only the
            // square carousel passes the default template.
            R.layout.standard_square_aspect_disco_mod_grid -> module(parent, null, ModuleLayout.GRID)
            R.layout.standard_square_aspect_disco_mod_carousel -> module(parent, SectionPageTemplates.default, ModuleLayout.CAROUSEL)
            R.layout.tall_large_aspect_disco_mod_carousel -> module(parent, null, ModuleLayout.CAROUSEL)
            // The carousel shares the feed's usage tracker.
            R.layout.mag_rec_card_carousel_view -> Holder(MagazineRecCarouselView(parent.context).apply {
                sectionViewUsageTracker = usageTracker
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            })
            else -> Holder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        }

        // The holder's slot is the module holder, not its view, so the slot casts in onBind and
        // setActive reach it.
        private fun module(parent: ViewGroup, template: SectionPageTemplate?, layout: ModuleLayout) =
                DiscoveryModuleHolder(parent.context, parent, usageTracker, template, layout).let { Holder(it.view, it) }

        // First sets up the view according to its class, then binds through the slot, then handles
        // packages, and finally sets the tap handler.
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            when (val view = holder.itemView) {
                is ImageItemViewPhone -> {
                    // Full bleed also inverts the image item's text.
                    view.setIsFullBleed(fullBleed)
                    view.setInverted(fullBleed)
                }
                // Full bleed, so that its play overlay plays the item.
                is AudioView -> view.setFullBleed(true, false)
                is TextView -> view.text = item.title ?: item.text
                is AdItemView -> view.bindAd(section, AdManager.AdHolder(item.flintAd))
                is SectionLinkItemView -> view.setIsFullBleed(fullBleed)
                // The MRAID ad's taps are the ad's own.
                is MraidAdView -> return view.bind(section, section, item)
            }
            (holder.slot as? AdSlot)?.bind(section, section, item)
            (holder.itemView as? AdItemView)?.setVideoInfo(item.flintAd)
            (holder.slot as? FeedItemView)?.bind(section, section, item)
            // Each bind builds a new tile adapter for the package's child items; an item with no
            // children gets an empty list.
            if (item.isType("package")) {
                holder.itemView.findViewById<TextView>(R.id.package_title).text = item.title
                holder.itemView.findViewById<RecyclerView>(R.id.package_tiles).adapter = PackageAdapter(section, item.items.orEmpty().map(::TileItem))
            }
            // Set on every bind, so the tap always opens the item bound at that time.
            holder.itemView.setOnClickListener { view -> openFromFeed(item, view) }
        }

        /**
         * Modules and carousels are active while they show. Ads learn when they show and stop
         * showing; each sends its impression once.
         */
        override fun onViewAttachedToWindow(holder: Holder) {
            // Modules and feed item views become active when they reach the screen.
            setActive(holder, true)
            val view = holder.itemView
            (view as? VisibilityListener)?.run {
                onAttached()
                // Attaching counts as coming onto the page.
                onPageScrollChanged(true)
            }
            (view as? ImpressionLogger)?.logImpression()
            // Views that are not ads, or ads with no ad data, stop here.
            val ad = (view as? AdItemView)?.item?.flintAd ?: return
            // Tracking is sent only while the ad's impressionLogged flag is false.
            if (!ad.impressionLogged) {
                AdTracking.trackImpression(ad.impressionValue, AdTracking.Event.IMPRESSION, ad.impression_tracking_urls, ad, view)
            }
        }

        override fun onViewDetachedFromWindow(holder: Holder) {
            // The reverse of attaching: modules and feed item views are deactivated and told they
            // left the page.
            setActive(holder, false)
            (holder.itemView as? VisibilityListener)?.onPageScrollChanged(false)
        }

        // Only slots of these two types have an active state; other slots are left alone.
        private fun setActive(holder: Holder, active: Boolean) {
            (holder.slot as? ModuleItemView)?.setActive(active)
            (holder.slot as? FeedItemView)?.setActive(active)
        }
    }

    private fun openFromFeed(item: FeedItem, view: View) {
        // Items that cannot be turned into a valid item are not opened.
        val validItem = item.toValidItem() ?: return
        openItem(validItem, section, activity = activity, wasPreselected = false, viewToAnimateFrom = view, navFrom = navFrom)
    }

    /** The refresh page above the first item, pulled open from the top of the list. */
    private var refreshPage: PullToRefreshPage? = null
    /**
     * The pull height, in pixels, at or past which releasing reloads the section.
     */
    private val refreshThreshold = resources.getDimensionPixelSize(R.dimen.pull_to_refresh_threshold)
    /**
     * The pointer's y where the current pull began.
     */
    private var pullStart = 0f

    /** Pulled down at the top, the refresh page opens; released past the threshold, the section reloads. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Until the refresh page has been created, touches pass through unchanged.
        val page = refreshPage ?: return super.dispatchTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> pullStart = ev.y
            // Below the top of the list, the pull starts where the page comes into view.
            MotionEvent.ACTION_MOVE -> if (page.parent !== this || page.top < 0) pullStart = ev.y else {
                // A negative distance (finger above the start) closes the page.
                pull(page, (ev.y - pullStart).toInt())
                // While the page is open the pull has the gesture: the list and its items have it cancelled.
                if (page.layoutParams.height > 0) return super.dispatchTouchEvent(MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL })
            }
            // Any end of the gesture closes the page. Only a real lift reloads: with a threshold
            // of 200 px, a height of 250 reloads and a height of 150 only closes. A cancel never
            // reloads.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (ev.actionMasked == MotionEvent.ACTION_UP && page.layoutParams.height >= refreshThreshold) {
                    loadSection(section, true, section.isSpace(), 0)
                }
                pull(page, 0)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun pull(page: PullToRefreshPage, distance: Int) {
        // The page's height is the pull distance, clamped at zero.
        page.layoutParams.height = distance.coerceAtLeast(0)
        page.visibility = if (distance > 0) View.VISIBLE else View.INVISIBLE
        // Tells the page whether releasing now would reload.
        page.setWillRefresh(distance >= refreshThreshold)
        // The params were changed in place, so a new layout has to be asked for.
        page.requestLayout()
    }

    private inner class RefreshAdapter : Adapter<ViewHolder>() {
        /**
         * Always one row: the refresh page itself.
         */
        override fun getItemCount() = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val page = LayoutInflater.from(parent.context).inflate(R.layout.pull_to_refresh_page, parent, false) as PullToRefreshPage
            // Keeps the most recently created page, which the touch handling drives.
            refreshPage = page
            return object : ViewHolder(page) {}
        }

        /**
         * The page has no data to bind.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {}
    }
}
