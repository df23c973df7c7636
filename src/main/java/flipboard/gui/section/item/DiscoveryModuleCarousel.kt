/*
 * Shows a discovery module as a snapping carousel of tiles and reports which tiles were seen to
 * the usage tracker. Styled attributes set the tile spacing and tile type, and the tile type picks
 * the inflated layout and the edge offset. The init block wires up spacing, snapping and a scroll
 * listener. bindItems builds the adapter and fills the title and items, then reports the visible
 * tiles after the next layout. Later reports happen when scrolling settles while the module is
 * active, and setActive also starts or stops autoplay.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.location.AutoPlayController
import app.location.RecyclerSnapHelper
import flipboard.core.R
import flipboard.gui.SpacingItemDecoration
import flipboard.model.FeedItem
import utils.setTextAndVisibility

class DiscoveryModuleCarousel @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : BaseDiscoveryModuleView(context, attrs, defStyleAttr) {

    /**
     * The spacing between items in the carousel.
     */
    private val tileSpacing: Int

    /**
     * The specified type of tile that will be displayed in the carousel (square, tall, etc.).
     */
    private val adapterTileType: AdapterTileType

    /**
     * Initializers run in declaration order, so this block must set adapterTileType before
     * tileLayoutRes and tileOffset below read it.
     */
    init {
        val typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.DiscoveryModuleView, 0, 0)
        tileSpacing = typedArray.getDimensionPixelSize(R.styleable.DiscoveryModuleView_tileSpacing,
                context.resources.getDimensionPixelSize(R.dimen.spacing_8)
        )
        // An unset attribute gives -1, and getOrNull turns that, or any out-of-range index, into
        // null, which falls back to STANDARD_SQUARE.
        adapterTileType = AdapterTileType.values().getOrNull(
                typedArray.getInt(
                        R.styleable.DiscoveryModuleView_tileType, -1))
                ?: AdapterTileType.STANDARD_SQUARE
        // The TypedArray is released once both values are read and must not be used afterwards.
        typedArray.recycle()
    }

    /**
     * The layout that will be used for the module.
     */
    private val tileLayoutRes = when (adapterTileType) {
        AdapterTileType.STANDARD_SQUARE -> {
            R.layout.standard_square_discovery_module_carousel
        }
        AdapterTileType.TALL -> {
            R.layout.tall_large_aspect_discovery_module_carousel
        }
    }

    /**
     * Edge offset passed to the carousel's item decoration.
     */
    private val tileOffset = when (adapterTileType) {
        AdapterTileType.STANDARD_SQUARE -> context.resources.getDimensionPixelOffset(R.dimen.spacing_12)
        AdapterTileType.TALL -> context.resources.getDimensionPixelOffset(R.dimen.spacing_16)
    }

    /**
     * With a non-null root, inflate attaches the layout to this view, so the lookups below search
     * the inflated children.
     */
    private val rootView: View = LayoutInflater.from(context)
            .inflate(tileLayoutRes, this)

    private val recyclerView: RecyclerView = rootView.findViewById(R.id.discovery_module_recycler_view)

    private val titleView: TextView = rootView.findViewById(R.id.discovery_module_title_view)

    /**
     * Nullable because findViewById returns null when the chosen layout has no subtitle view.
     */
    private val subTitleView: TextView? = rootView.findViewById(R.id.discovery_module_sub_title_view)

    private lateinit var discoveryModuleCarouselAdapter: FeedItemTileAdapter

    /**
     * Set by setActive; scroll-driven tracking only runs while this is true.
     */
    private var isActive = false

    /**
     * Kept so trackVisibleItems can map adapter positions back to feed items.
     */
    private var items: List<FeedItem> = emptyList()

    init {
        recyclerView.addItemDecoration(SpacingItemDecoration(tileSpacing, tileOffset))

        RecyclerSnapHelper().attachToRecyclerView(recyclerView)

        // Reporting only when the scroll state becomes idle means a fling is reported once, at the
        // point where it stops.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isActive) {
                    trackVisibleItems()
                }
            }
        })
    }

    override fun bindItems() {
        // A fresh adapter is made on each bind so it gets the section current at that time.
        discoveryModuleCarouselAdapter = FeedItemTileAdapter(adapterTileType, section)

        titleView.setTextAndVisibility(getItem().title)

        subTitleView?.setTextAndVisibility(getItem().subtitle)

        items = getItem().items ?: emptyList()
        // Each child points back to the module item as its parentGroup.
        items.forEach {
            it.parentGroup = feedItem
        }

        discoveryModuleCarouselAdapter.submitList(items)

        recyclerView.adapter = discoveryModuleCarouselAdapter

        // Visible positions are unknown until the RecyclerView has been laid out, so the first
        // report waits for the next global layout. The listener removes itself so it fires once
        // per bind, and this path does not check isActive.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        trackVisibleItems()
                    }
                }
        )
    }

    override fun setActive(active: Boolean): Boolean {
        // The base implementation only returns its argument, so the real work is the flag and
        // autoplay change below.
        super.setActive(active)

        isActive = active

        if (active) {
            AutoPlayController.of(this).start(false, false)
        } else {
            AutoPlayController.of(this).stop()
        }

        return active
    }

    /**
     * Returns without reporting when there is no section, no tracker, or no LinearLayoutManager.
     */
    private fun trackVisibleItems() {
        val currentSection = section ?: return
        val usageTracker = sectionViewUsageTracker ?: return

        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

        // Without items there is no index range to clamp the visible positions into.
        if (items.isEmpty()) return

        // The find*VisibleItemPosition calls give -1 when nothing is visible, so clamping prevents
        // a bad subList. For example, with 5 items, -1 and -1 become 0..0 and one item is
        // reported, while 2 and 4 report items 2, 3 and 4.
        val maxIndex = items.size - 1
        val firstVisibleItemPosition =
                layoutManager.findFirstVisibleItemPosition().coerceIn(0, maxIndex)
        val lastVisibleItemPosition =
                layoutManager.findLastVisibleItemPosition().coerceIn(0, maxIndex)

        // subList's end is exclusive, hence the +1.
        val visibleItemsRange = items.subList(firstVisibleItemPosition,
                lastVisibleItemPosition + 1)

        usageTracker.track(visibleItemsRange,
                feedItem,
                currentSection,
                "discovery_module_carousel")
    }
}
