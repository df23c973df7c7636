package flipboard.gui.section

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
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

/**
 * The list of a section's items, each in the view for its type. While active it follows the
 * section's loads.
 */
class SectionFeedView(private val activity: FlipboardActivity, val section: Section, private val navFrom: String) : RecyclerView(activity) {

    private val feedAdapter = FeedAdapter()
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

    private inner class FeedAdapter : Adapter<ViewHolder>() {
        var items: List<FeedItem> = emptyList()

        fun submit(newItems: List<FeedItem>) {
            items = newItems
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = when {
            items[position].isImage -> R.layout.item_image_phone
            items[position].isType("audio") -> R.layout.item_audio
            items[position].isVideo -> R.layout.layout_video_item_single
            else -> R.layout.item_feed_text
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = if (viewType == R.layout.layout_video_item_single) {
                VideoItemView(parent.context).apply { layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) }
            } else {
                LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            }
            return object : ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            when (val view = holder.itemView) {
                is ImageItemViewPhone -> {
                    view.setIsFullBleed(fullBleed)
                    view.setInverted(fullBleed)
                }
                // Full bleed, so that its play overlay plays the item.
                is AudioView -> view.setFullBleed(true, false)
                is TextView -> view.text = item.title ?: item.text
            }
            (holder.itemView as? AdSlot)?.bind(section, section, item)
            (holder.itemView as? FeedItemView)?.bind(section, section, item)
            holder.itemView.setOnClickListener { view -> openFromFeed(item, view) }
        }
    }

    private fun openFromFeed(item: FeedItem, view: View) {
        val validItem = item.toValidItem() ?: return
        openItem(validItem, section, activity = activity, wasPreselected = false, viewToAnimateFrom = view, navFrom = navFrom)
    }
}
