/*
 * Renders an item's commentary with Compose inside a classic View. bind swaps the observer that
 * follows the item, clears the shown commentary, shows what the item already holds and then asks
 * for a refresh. updateCommentary writes the mutable state that Content reads, so each change
 * recomposes. Content builds the linked text with linkedText and keeps a size and a visible flag
 * for each commentary.
 */
package flipboard.gui.section.item

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import commentary.Mention
import commentary.SectionLinks
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.openItem
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidItem
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import flipboard.service.refreshCommentary
import theme.AppThemeWrapper
import theme.LocalAppTheme
import util.findActivity

/**
 * An item's newest commentary, shrunk until it fits: the users it mentions open their profiles,
 * the first and second sections it names open those sections, a tap elsewhere opens the item.
 * While attached it follows the item's commentary, which bind asks the server for.
 */
class CommentaryView(context: Context) : AbstractComposeView(context) {
    /** The text sizes, largest first; the smallest steps down to itself. */
    enum class TextSize(val sp: Int) {
        /**
         * Order matters: sizeDown takes the next entry, so LARGE steps to MEDIUM and MEDIUM to
         * SMALL. SMALL (ordinal 2, min(3, 2) = 2) stays SMALL, which ends the shrinking.
         */
        LARGE(22), MEDIUM(18), SMALL(14);

        val sizeDown: TextSize get() = entries[minOf(ordinal + 1, entries.size - 1)]
    }

    private var section: Section? = null
    private var ngl = false
    /**
     * The observer hookup for the bound item, kept so the next bind can unhook it.
     */
    private var attacher: CommentaryObserverAttacher? = null
    private val item = mutableStateOf<FeedItem?>(null)
    private val commentary = mutableStateOf<Commentary?>(null)

    /** The storyboard layout: the item's title shows above its commentary. */
    fun setNGL(ngl: Boolean) {
        this.ngl = ngl
    }

    fun bind(parentSection: Section?, section: Section, item: FeedItem?) {
        this.section = section
        // Unhooks the previous item's observer first. Its detach is called directly, so it stops
        // following that item even while this view stays attached.
        attacher?.let {
            removeOnAttachStateChangeListener(it)
            it.onViewDetachedFromWindow(this)
        }
        this.item.value = item
        // Cleared so the old item's text never shows under the new one. It also means
        // updateCommentary below counts the newest entry as another one on every bind, even of the
        // same item.
        commentary.value = null
        // A null item leaves no attacher, so nothing is followed and no commentary shows.
        attacher = item?.let { CommentaryObserverAttacher(it, CommentaryObserver(this)) }?.also {
            addOnAttachStateChangeListener(it)
            // The listener fires only on later attach changes, so an already attached view is
            // started by hand.
            if (isAttachedToWindow) it.onViewAttachedToWindow(this)
            updateCommentary(item)
            refreshCommentary(item)
        }
    }

    /** Shows the item's newest commentary, logged when it is another one. */
    fun updateCommentary(item: FeedItem) {
        // Entries are kept newest first, so the first one is the newest; an empty list shows
        // nothing.
        val newest = item.commentary.entries.firstOrNull()
        if (newest != null && newest.id != commentary.value?.id) CommentaryLogger(newest)
        commentary.value = newest
    }

    fun performAction() {
        val validItem = item.value?.toValidItem() ?: return
        openItem(validItem, section ?: return, activity = findActivity(this), wasPreselected = false, viewToAnimateFrom = this, navFrom = NAV_FROM)
    }

    /**
     * Builds a profile link from the mention's user id and name. It passes the commentary's type
     * where openSectionLink below passes NAV_FROM.
     */
    fun openMention(commentary: Commentary, mention: Mention) =
            SectionNavigator.openSectionLink(context, ValidSectionLink("flipboard/user/${mention.userid}", mention.name, "profile", null, null), commentary.type)

    fun openSectionLink(link: FeedSectionLink) {
        toValidSectionLink(link)?.let { SectionNavigator.openSectionLink(context, it, NAV_FROM) }
    }

    @Composable
    override fun Content() {
        val commentary = commentary.value
        // Keyed on the commentary, so a new commentary starts again at LARGE and hidden, and its
        // text is fitted anew.
        val textSize = remember(commentary) { mutableStateOf(TextSize.LARGE) }
        val visible = remember(commentary) { mutableStateOf(false) }
        AppThemeWrapper {
            val theme = LocalAppTheme.current
            Column(Modifier.fillMaxSize().clickable(onClick = PerformActionRunnable(this@CommentaryView)).padding(8.dp)) {
                // With ngl the title shows even when there is no commentary; a null item or title
                // gives an empty line.
                if (ngl) BasicText(item.value?.title.orEmpty(), style = theme.textStyle.copy(color = theme.textPrimary, fontWeight = FontWeight.Bold))
                if (commentary != null) {
                    // The first sp is TextSize's Int and the second turns it into Compose units,
                    // so LARGE gives 22.sp. Both states go to TextLayoutResultHandler, and visible
                    // also goes to DrawWithContentAction.
                    BasicText(
                            linkedText(commentary, TextLinkStyles(SpanStyle(color = theme.accent))),
                            Modifier.drawWithContent(DrawWithContentAction(visible)),
                            theme.textStyle.copy(color = theme.textPrimary, fontSize = textSize.value.sp.sp),
                            TextLayoutResultHandler(textSize, visible),
                    )
                }
            }
        }
    }

    /** The text, with the mentioned names and the first two section names as links. */
    private fun linkedText(commentary: Commentary, style: TextLinkStyles): AnnotatedString = buildAnnotatedString {
        val text = commentary.text
        append(text)
        // Links only the first place the name occurs: in "Ann met Ann", the name "Ann" links 0 to
        // 3. A null name, or one not found in the text, adds no link.
        fun link(name: String?, onClick: () -> Unit) {
            val start = name?.let { text.indexOf(it) } ?: -1
            if (start >= 0) addLink(LinkAnnotation.Clickable(name!!, style) { onClick() }, start, start + name.length)
        }
        val onMention = MentionSelectedAction(this@CommentaryView, commentary)
        commentary.mentions.orEmpty().forEach { mention -> link(mention.name) { onMention(mention) } }
        val links = commentary.sectionLinks.orEmpty()
        // Only the first two section links get links; a null list counts as empty.
        link(SectionLinks.first(links)?.title, OpenFirstSectionLinkAction(commentary, this@CommentaryView))
        link(SectionLinks.second(links)?.title, OpenSecondSectionLinkAction(commentary, this@CommentaryView))
    }

    companion object {
        private const val NAV_FROM = "package"

        fun isOverlayVisible(visible: MutableState<Boolean>) = visible.value

        fun setOverlayVisible(visible: MutableState<Boolean>, value: Boolean) {
            visible.value = value
        }

        fun getTextSize(textSize: MutableState<TextSize>) = textSize.value

        fun setTextSize(textSize: MutableState<TextSize>, value: TextSize) {
            textSize.value = value
        }
    }
}
