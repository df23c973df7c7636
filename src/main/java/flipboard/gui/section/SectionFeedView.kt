package flipboard.gui.section

import activation.ModuleItemView
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.item.AdSlot
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.DiscoveryModuleHolder
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.MagazineRecCarouselView
import flipboard.gui.section.item.ModuleLayout
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.toValidItem
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import packages.PackageAdapter
import packages.TileItem

/**
 * The list of a section's items, each in the view for its type. While active it follows the
 * section's loads.
 */
class SectionFeedView(private val activity: FlipboardActivity, val section: Section, private val navFrom: String) : RecyclerView(activity) {

    private val feedAdapter = FeedAdapter()
    private val usageTracker = SectionViewUsageTracker(section)
    private var loads: Disposable? = null
    /** Set when a reload replaced the items, so a saved scroll position no longer fits. */
    var stateDiscarded = false
        private set
    /** Set by the presenter: image items fill their page, with light text over them. */
    var fullBleed = false

    init {
        id = R.id.section_feed
        layoutManager = LinearLayoutManager(activity)
        adapter = feedAdapter
        feedAdapter.submit(section.getItems())
    }

    fun setActive(active: Boolean) {
        loads?.dispose()
        loads = null
        if (active) {
            feedAdapter.submit(section.getItems())
            loads = section.getEventBus().events()
                    .filter { it is Section.Event.LoadFinished }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        stateDiscarded = true
                        feedAdapter.submit(section.getItems())
                    }
        }
    }

    fun items(): List<FeedItem> = feedAdapter.items

    fun saveState(): Bundle = Bundle().apply { putParcelable("list", layoutManager?.onSaveInstanceState()) }

    @Suppress("DEPRECATION")
    fun restoreState(state: Bundle?) {
        state?.getParcelable<android.os.Parcelable>("list")?.let { layoutManager?.onRestoreInstanceState(it) }
    }

    fun destroy() = setActive(false)

    /** An item's view, or the holder of its view (discovery modules). */
    private class Holder(view: View, val slot: Any = view) : ViewHolder(view)

    private inner class FeedAdapter : Adapter<Holder>() {
        var items: List<FeedItem> = emptyList()

        fun submit(newItems: List<FeedItem>) {
            items = newItems
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = when {
            items[position].isImage -> R.layout.item_image_phone
            items[position].isType("audio") -> R.layout.item_audio
            items[position].isType("sectionLink") -> R.layout.item_section_link
            // The layout the module's holder inflates: a grid, or a carousel of square tiles on the
            // default page template, else of tall ones.
            items[position].isType("discovery") -> when {
                items[position].moduleLayout == "grid" -> R.layout.standard_square_aspect_disco_mod_grid
                items[position].pageTemplate == SectionPageTemplates.default -> R.layout.standard_square_aspect_disco_mod_carousel
                else -> R.layout.tall_large_aspect_disco_mod_carousel
            }
            items[position].isType("magazineCarousel") -> R.layout.mag_rec_card_carousel_view
            items[position].isType("package") -> R.layout.item_package
            else -> R.layout.item_feed_text
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = when (viewType) {
            R.layout.standard_square_aspect_disco_mod_grid -> module(parent, null, ModuleLayout.GRID)
            R.layout.standard_square_aspect_disco_mod_carousel -> module(parent, SectionPageTemplates.default, ModuleLayout.CAROUSEL)
            R.layout.tall_large_aspect_disco_mod_carousel -> module(parent, null, ModuleLayout.CAROUSEL)
            R.layout.mag_rec_card_carousel_view -> Holder(MagazineRecCarouselView(parent.context).apply {
                sectionViewUsageTracker = usageTracker
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            })
            else -> Holder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        }

        private fun module(parent: ViewGroup, template: SectionPageTemplate?, layout: ModuleLayout) =
                DiscoveryModuleHolder(parent.context, parent, usageTracker, template, layout).let { Holder(it.view, it) }

        /** Modules and carousels are active while they show. */
        override fun onViewAttachedToWindow(holder: Holder) = setActive(holder, true)

        override fun onViewDetachedFromWindow(holder: Holder) = setActive(holder, false)

        private fun setActive(holder: Holder, active: Boolean) {
            (holder.slot as? ModuleItemView)?.setActive(active)
            (holder.slot as? FeedItemView)?.setActive(active)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            when (val view = holder.itemView) {
                is ImageItemViewPhone -> {
                    view.setIsFullBleed(fullBleed)
                    view.setInverted(fullBleed)
                }
                // Full bleed, so that its play overlay plays the item.
                is AudioView -> view.setFullBleed(true, false)
                is SectionLinkItemView -> view.setIsFullBleed(fullBleed)
                is TextView -> view.text = item.title ?: item.text
            }
            (holder.slot as? AdSlot)?.bind(section, section, item)
            (holder.slot as? FeedItemView)?.bind(section, section, item)
            if (holder.itemViewType == R.layout.item_package) {
                holder.itemView.findViewById<TextView>(R.id.package_title).text = item.title
                holder.itemView.findViewById<RecyclerView>(R.id.package_tiles).adapter = PackageAdapter(section, item.items.orEmpty().map(::TileItem))
            }
            holder.itemView.setOnClickListener { view -> openFromFeed(item, view) }
        }
    }

    private fun openFromFeed(item: FeedItem, view: View) {
        val validItem = item.toValidItem() ?: return
        openItem(validItem, section, activity = activity, wasPreselected = false, viewToAnimateFrom = view, navFrom = navFrom)
    }
}
