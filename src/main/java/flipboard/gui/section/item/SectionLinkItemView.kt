/*
 * Renders a feed item that links to another section, with its image, title, byline, description,
 * follow button, action bar and pinned tag. bind fills the views and points the follow button at
 * the current user's section for the link. onAttachedToWindow then observes the pinned state using
 * the section and item set in bind, so bind must run before the view is attached. onFinishInflate
 * sets the follow button's source and its visibility from the user.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import util.StringFormatter.format

class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), AdSlot {
    private val image: FLMediaView by bindView(R.id.section_link_image)
    private val name: FLTextView by bindView(R.id.section_link_name)
    private val author: FLTextView by bindView(R.id.section_link_author)
    private val description: FLTextView by bindView(R.id.section_link_description)
    private val followButton: FollowButton by bindView(R.id.follow_button)
    private val itemActionBar: ItemActionBar by bindView(R.id.item_action_bar)
    private val contentContainer: ViewGroup by bindView(R.id.section_link_content)
    private val pinnedTagView: PinnedItemTag by bindView(R.id.section_link_pinned_tag)

    private lateinit var section: Section
    private lateinit var item: FeedItem
    /**
     * Unlike the discovery views, this applies the offset as top padding on the content and
     * returns true.
     */
    override fun applyTopOffset(offset: Int): Boolean {
        contentContainer.setPadding(0, offset, 0, 0)
        return true
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.item = item

        ImageLoader.get(context).load(item.section?.tileImage).into(image)
        name.text = item.title
        // The byline appears only when an author name exists, inserted into the magazine byline
        // string; otherwise it takes no space.
        if (item.authorDisplayName != null) {
            author.text = format(resources.getString(R.string.toc_magazine_byline), item.authorDisplayName)
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }

        val sectionLinkedId = item.detailSectionLink
        val descriptionString = item.section?.description
        if (descriptionString != null) {
            description.text = descriptionString
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }

        // The follow button is always configured as following and inverted here.
        followButton.isFollowing = true
        followButton.isInverted = true

        val linkedSection = FlipboardManager.instance.currentUser.getSectionForLink(sectionLinkedId)

        val flintAd = item.flintAd
        // The ad's metric values are copied onto the linked section only when the item carries a
        // flint ad.
        flintAd?.let {
            linkedSection.setMetricValues(it.metricValues)
        }
        followButton.section = linkedSection
        followButton.ad = flintAd
        // Uses the feed id of the section showing this item, not the linked section.
        followButton.feedId = section.feedId

        itemActionBar.bind(section, item, this)
        itemActionBar.setInverted(true)

        // Once attached, the pinned state observed in onAttachedToWindow sets this same
        // visibility, replacing this value.
        pinnedTagView.visibility = if (item.pinned) View.VISIBLE else View.GONE
    }

    override fun isFullBleed(): Boolean {
        return true
    }

    override fun getView(): View {
        return this
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // section and item are lateinit, so attaching before bind throws; each emission overwrites
        // the visibility set in bind.
        section.observePinned(this, item.id).subscribe { isPinned ->
            pinnedTagView.visibility = if (isPinned) View.VISIBLE else View.GONE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.setFrom("section_item")
        // Set once at inflation from the current user; bind does not change it.
        followButton.visibility =
                if (FlipboardManager.instance.currentUser.shouldHideFollowButton()) View.GONE else View.VISIBLE
    }

    fun setIsFullBleed(isFullBleed: Boolean) {
        // Top padding is the action bar height only when full bleed is both requested and enabled
        // globally, otherwise 0. It overwrites any padding set by applyTopOffset.
        val top = if (isFullBleed && FlipboardManager.instance.isFullBleedEnabled) {
            resources.getDimensionPixelSize(R.dimen.action_bar_height)
        } else {
            0
        }
        contentContainer.setPadding(0, top, 0, 0)
    }
}
