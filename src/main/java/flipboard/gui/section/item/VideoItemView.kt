/*
 * Shows one video feed item with its media image, title, publisher subtitle, playback duration and
 * an overflow button that opens the more menu. The child views are looked up once, at
 * construction, after the layout is inflated into this view. bind fills them from a FeedItem and
 * stores that item for getItem. If no bind has yet got past its null checks, getItem finds the
 * lateinit field unset and throws. applyTopMargin changes the top margin of the inflated root.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import flipboard.core.R
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.ItemUtil
import flipboard.gui.section.MoreMenuTarget
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.NavigationContext
import flipboard.model.FeedItem
import flipboard.service.Section

import util.ContextColors.getAttrColor
import utils.setTextAndVisibility

import util.findActivity

class VideoItemView(context: Context) : ConstraintLayout(context), FeedItemView {
    /**
     * Inflating with this view as the root attaches the layout to it and returns that root, so
     * rootView is this view itself.
     */
    private val rootView = LayoutInflater.from(context).inflate(R.layout.layout_video_item_single, this)
    private val mediaView: FLMediaViewGroup = findViewById(R.id.item_video_media)
    private val titleView: TextView = findViewById(R.id.item_video_title)
    private val publisherView: TextView = findViewById(R.id.item_video_publisher_attribution)
    private val durationView: TextView = findViewById(R.id.item_video_playback_duration)
    private val overflowMenuView: ImageView = findViewById(R.id.item_video_overflow_menu)

    private lateinit var videoItem: FeedItem

    /**
     * Builds a navigation context from the activity that hosts the view, with the "layout" origin,
     * and opens the more menu for the item.
     */
    private fun onOverflowClicked(videoView: VideoItemView, section: Section, item: FeedItem, view: View) {
        val navFrom = NavigationContext(findActivity(videoView), section, "layout")
        val params = MoreMenuTarget.Params(item, videoView.getView(), true)
        SectionNavigator.openMoreMenu(navFrom, params)
    }

    /**
     * The cast throws unless this view's layout params are MarginLayoutParams, for example before
     * a parent has set any.
     */
    override fun applyTopMargin(offset: Int): Boolean {
        val layoutParams = rootView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = offset
        return true
    }

    /**
     * Returns early when section or item is null, so fields from an earlier bind stay as they
     * were.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // Ensure we have both items
        if (section == null) return
        if (item == null) return

        // Assign our storyboard item, for reference by the rest of this class
        videoItem = item

        // Bind image
        item.getAvailableImage()?.let {
            // With no available image the media view keeps the images it already had.
            mediaView.setImages(listOf(it))
        }

        // Bind title
        titleView.setTextAndVisibility(item.getStrippedTitle())

        // Bind publisher attribution
        val attributionColor = getAttrColor(context, R.attr.textTertiary)
        val subtitle = ItemUtil.buildSubtitle(
                context,
                section,
                item,
                attributionColor,
                true,
                true,
                true
        )
        publisherView.setTextAndVisibility(subtitle)

        // Bind playback duration
        val duration = item.getDuration().toLong().let { if (it <= 0) null else DateUtils.formatElapsedTime(it) }
        // A duration of zero or less gives null, which setTextAndVisibility is handed to hide the
        // view. For example, 95 seconds formats as "01:35".
        durationView.setTextAndVisibility(duration)

        // Bind overflow menu
        overflowMenuView.setOnClickListener { onOverflowClicked(this, section, item, it) }
    }

    override fun isFullWidth(): Boolean {
        return false
    }

    override fun getView(): VideoItemView = this
    override fun getItem(): FeedItem = videoItem
}
