/*
 * Binds one feed item to a vertical bar that holds an attribution row, an optional caption, the
 * Compose core actions bar, a more button and a comment box decoration. `bind` is the entry point:
 * it fills the action states, picks the attribution and caption, and wires the click handlers.
 * `updateCounts` copies the like, comment and share counts from the item's commentary. While the
 * view is attached and core actions are enabled, it also runs through the item observer.
 * `onMeasure` decides again on each measure pass whether the caption and decoration are shown.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.actionServiceName
import util.ContextColors
import util.applyInvertedTint
import util.findActivity
import util.linkifySectionLinks

/**
 * Shows an item's attribution, caption, core action bar and comment box decoration.
 */
class ItemActionBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    var section: Section? = null
    var item: FeedItem? = null
    /**
     * Starts false, so the first `setInverted(false)` does nothing and the bar keeps its normal
     * styling.
     */
    private var inverted = false
    private var configService: ConfigService? = null
    /**
     * Set by `bind`. It gates both the count updates and the registration of the item observer.
     */
    private var coreActionsEnabled = false
    private var showCommentBoxDecorationValue: Boolean = false

    private val coreActionsBar: CoreActionsBar by bindView(this, R.id.item_action_bar_core_actions_bar)
    private val moreButton: FLChameleonImageView by bindView(this, R.id.item_action_bar_more_button)
    val attribution: ItemActionBarAttribution by bindView(this, R.id.item_action_bar_attribution)
    private val captionView: FLTextView by bindView(this, R.id.item_action_bar_caption)

    init {
        // Inflating here supplies the child views that the `bindView` properties look up by id.
        LayoutInflater.from(context).inflate(R.layout.item_action_bar, this)
        orientation = VERTICAL
        setBackgroundResource(R.drawable.rich_item_grey_selector)
    }

    val commentBoxDecorationView by bindView<CommentBoxDecorationView>(this, R.id.item_action_bar_comment_box)

    /**
     * Returns whether or not to show the comment box decoration.
     */
    val showCommentBoxDecoration: Boolean
        get() = showCommentBoxDecorationValue

    /**
     * The observer is only attached while the view is on screen. Counts are refreshed right away
     * because changes made while detached were not observed.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (coreActionsEnabled) {
            item?.let { item ->
                item.addObserver(itemObserver)
                updateCounts(item)
            }
        }
    }

    private val itemObserver = ItemActionBarObserver(this)

    /**
     * Mirrors `onAttachedToWindow`: it removes the same observer under the same
     * `coreActionsEnabled` condition.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (coreActionsEnabled) {
            item?.let { item ->
                item.removeObserver(itemObserver)
            }
        }
    }

    /**
     * The caption shows only when the measured height exceeds 300dp and there is caption text. At
     * density 2.0 the limit is 600px, so a height of 700px shows the caption and 500px hides it.
     * The decoration visibility is reset to match, which overrides whatever `setCaption` set
     * earlier.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // we only show caption for tall items
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val minTallHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            300f,
            resources.displayMetrics
        )
        val showCaption = height > minTallHeight && captionView.text.isNotEmpty()
        captionView.visibility = if (showCaption) View.VISIBLE else View.GONE
        setShowCommentBoxDecoration(showCaption)

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun bind(section: Section, item: FeedItem, itemView: View) {
        this.item = item
        this.section = section
        // Items with no social service name fall back to the "flipboard" config service.
        val socialServiceName = item.socialServiceName() ?: "flipboard"
        val flipboardManager = FlipboardManager.instance
        configService = flipboardManager.configServiceFor(socialServiceName)

        coreActionsBar.coreActionStates.apply {
            serviceType = CoreActionService.fromServiceName(actionServiceName(item) ?: "flipboard")
        }
        coreActionsBar.coreActionStates.apply {
            likeState.apply {
                // Liking needs a likeable item and a user who is not read-only. Like and share
                // counts are hidden in restricted sections.
                isEnabled = item.isLikeable && !flipboardManager.currentUser.isReadOnly
                showCount = !section.isRestricted()
            }
            commentState.apply {
                isEnabled = true
            }
            shareState.apply {
                isEnabled = item.canShareLink
                showCount = !section.isRestricted()
            }
            shareUrlState.apply {
                isEnabled = item.canShareUrl()
            }
        }
        // Re-applied on every bind so a reused view picks up the current `inverted` flag.
        applyInvertedStyle()
        // Only items with a social activity id, or from the "flipboard" service, get counts.
        // Registering the observer is left to `onAttachedToWindow`.
        coreActionsEnabled = item.socialActivityId != null || item.service == "flipboard"
        if (coreActionsEnabled) {
            updateCounts(item)
        }

        // `attributionItem` ends up as the item whose text becomes the caption, or null when no
        // caption should show.
        var attributionItem: FeedItem?
        if (item.hasItemActionBarAttribution()) {
            attribution.visibility = View.VISIBLE
            attributionItem = attribution.bind(section, item)
            if (item.isImage && item.title == attributionItem?.text) {
                // Don't show a caption that repeats the image item's title.
                attributionItem = null
            }
        } else if (item.isStatus) {
            attribution.visibility = View.VISIBLE
            attributionItem = attribution.bindStatus(section, item)
            // When the status attribution returns the item itself, its text is already shown, so
            // no separate caption is used.
            if (item === attributionItem) {
                attributionItem = null
            }
        } else {
            // INVISIBLE, not GONE, so the row keeps its space and the layout height stays stable.
            attribution.visibility = View.INVISIBLE
            attributionItem = null
        }

        var captionText: CharSequence? = null
        if (attributionItem != null) {
            // Section links that fail to convert are dropped by `mapNotNull`. Tapping a remaining
            // link opens that section with the "layout" source.
            attributionItem.text?.let { text ->
                val sectionLinks: List<ValidSectionLink>? =
                    attributionItem.sectionLinks?.mapNotNull { toValidSectionLink(it) }
                captionText = text.linkifySectionLinks(
                    sectionLinks,
                    ContextColors.getColor(context, R.color.link_blue), null, false, section.linkContext()
                ) { validSectionLink ->
                    SectionNavigator.openSectionLink(context, validSectionLink, "layout")
                }
            }
        }
        // Called even when both values are null, which clears any caption or click listener left
        // over from a previous bind.
        setCaption(attributionItem, captionText)
        // Each parameter is wrapped in a lambda, so navigation targets are built only when an
        // action is clicked. The lambdas capture this bind's `item` and `itemView`.
        coreActionsBar.onCoreActionClick = SectionNavigator.coreActionClickHandler(
            { NavigationContext(findActivity(this@ItemActionBar), section, "layout") },
            { ShareTarget.Params(item, itemView) },
            { CommentaryTarget.ItemParams(item, isStatus = item.isStatus) },
            { TopicTarget.Params(item, topicName = item.topicName) },
            { FlipTarget.Params(item) },
            { TopicTarget.Params(item, item.service, item.topicName) },
            { ItemActionTarget(item) },
        )
        moreButton.setOnClickListener { view ->
            val usageEvent = NavigationContext(findActivity(this@ItemActionBar), section, "layout")
            // EXTERNAL and MASTODON services both mark the more menu as external.
            val isExternal = coreActionsBar.coreActionStates.serviceType == CoreActionService.EXTERNAL ||
                coreActionsBar.coreActionStates.serviceType == CoreActionService.MASTODON
            val navigationItem = MoreMenuTarget.Params(item, view, isExternal = isExternal)
            SectionNavigator.openMoreMenu(usageEvent, navigationItem)
        }
    }

    fun setCaption(item: FeedItem?, caption: CharSequence?) {
        // Retweet text blanks the caption. The decoration still follows `caption != null` until
        // the next `onMeasure` recalculates it.
        captionView.text = if (item?.isRetweetText == true) null else caption
        setShowCommentBoxDecoration(caption != null)

        val currentSection = section
        // A click listener is set only when the item, the section and the caption all exist.
        // Otherwise any earlier listener is cleared so a recycled view does not keep stale
        // navigation.
        if (item != null && currentSection != null && caption != null) {
            captionView.setOnClickListener {
                SectionNavigator.openCommentary(
                    NavigationContext(findActivity(this@ItemActionBar), currentSection, "layout_item"),
                    CommentaryTarget.ItemParams(item, isStatus = true)
                )
            }
        } else {
            captionView.setOnClickListener(null)
        }
    }

    private fun updateCounts(item: FeedItem) {
        coreActionsBar.coreActionStates.apply {
            val commentary = item.commentary
            // A null section counts as not restricted.
            likeState.count = commentary.likeCount(section?.isRestricted() == true)
            likeState.isSelected = item.isLiked
            commentState.count = commentary.commentCount()
            shareState.count = commentary.shareCount(section?.isRestricted() == true)
        }
    }

    private fun applyInvertedStyle() {
        coreActionsBar.backgroundAlwaysDark = inverted
        applyInvertedTint(moreButton, inverted, false)
    }

    /**
     * Does nothing when the value is unchanged, so repeated calls skip recoloring the children.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted != this.inverted) {
            this.inverted = inverted
            applyInvertedStyle()
            val captionColor = if (inverted) {
                ContextColors.getColor(context, R.color.white)
            } else {
                ContextColors.getAttrColor(context, R.attr.textPrimary)
            }
            attribution.setInverted(this.inverted)
            captionView.setTextColor(captionColor)
            captionView.setShadow(inverted)
            commentBoxDecorationView.setInverted(inverted)
        }
    }

    /**
     * Keeps the reported flag and the actual visibility of the decoration in sync.
     */
    fun setShowCommentBoxDecoration(showDecoration: Boolean) {
        showCommentBoxDecorationValue = showDecoration
        commentBoxDecorationView.visibility = if (showDecoration) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmStatic
        fun refreshCounts(actionBar: ItemActionBar, item: FeedItem) {
            actionBar.updateCounts(item)
        }
    }
}
