/*
 * Parameter holders and one navigator object that turn taps on a feed item into screens: the item
 * screen, a section, comments, a topic, the share chooser, a flip dialog and the more menu.
 * Callers pass a NavigationContext for where they are and a params object for the item. The core
 * actions bar gets a single handler that builds those arguments only when a tap happens.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.view.View
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.flipItem
import flipboard.service.likeItem
import launcher.ItemIntents

/** Where a navigation starts: the screen, the section shown and the nav-from name it logs. */
class NavigationContext(val activity: FlipboardActivity, val section: Section, val navFrom: String)

sealed class NavigationTarget {
    /**
     * isPromoted travels as an intent extra. openSocialCard opens the item on its social card.
     */
    class ItemParams(val item: FeedItem, val isPromoted: Boolean, val openSocialCard: Boolean) : NavigationTarget()
}

object ShareTarget {
    class Params(val item: FeedItem, val view: View)
}

object CommentaryTarget {
    class ItemParams(val item: FeedItem, val isStatus: Boolean)
}

/** An item's topic: the Flipboard topic, or the one of the item's own service. */
object TopicTarget {
    /**
     * service and topicName are carried along, but openTopic uses only the item's topic link.
     */
    class Params(val item: FeedItem, val service: String? = null, val topicName: String? = null)
}

object FlipTarget {
    class Params(val item: FeedItem)
}

class ItemActionTarget(val item: FeedItem)

object MoreMenuTarget {
    class Params(val item: FeedItem, val view: View, val isExternal: Boolean)
}

/** Opens the screens an item leads to. */
object SectionNavigator {
    /**
     * Every item screen opens through this method, so the other item-opening methods add only
     * their own flags.
     */
    @JvmStatic
    fun navigate(event: NavigationContext, params: NavigationTarget.ItemParams) {
        val intent = ItemIntents.createItemIntent(event.activity, params.item.id, event.section.remoteId, event.navFrom, params.openSocialCard)
                .putExtra("extra_item_promoted", params.isPromoted)
        ItemIntents.startItemActivity(event.activity, params.item, event.section, intent, 20034)
    }

    @JvmStatic
    fun openSectionLink(context: Context, link: ValidSectionLink, navFrom: String) {
        // No source section or item is passed, so the section screen has no nav-from ids for this
        // opening.
        context.startActivity(SectionActivity.getIntent(context, link.remoteId(), navFrom, null, null, null, false))
    }

    /** Opens the item's comments: the item screen with its social card. */
    @JvmStatic
    fun openCommentary(event: NavigationContext, params: CommentaryTarget.ItemParams) {
        // Comments are never marked as promoted.
        navigate(event, NavigationTarget.ItemParams(params.item, false, true))
    }

    /** Opens the section of the item's topic. */
    @JvmStatic
    fun openTopic(event: NavigationContext, params: TopicTarget.Params) {
        // Nothing opens when the item has no topic link or when that link does not validate.
        val link = params.item.topicSectionLink?.let { toValidSectionLink(it) } ?: return
        openSectionLink(event.activity, link, event.navFrom)
    }

    /** Opens Android's share chooser for the item's link. */
    @JvmStatic
    fun share(event: NavigationContext, params: ShareTarget.Params) {
        val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, params.item.title)
                .putExtra(Intent.EXTRA_TEXT, params.item.sourceURL)
        // Subject is the title and text is the source URL, so a null title or URL means that extra
        // is missing. The chooser has no title.
        event.activity.startActivity(Intent.createChooser(send, null))
    }

    /** Asks which of the magazines the user may edit to flip the item into, and flips it there. */
    @JvmStatic
    fun flip(event: NavigationContext, params: FlipTarget.Params) {
        val user = FlipboardManager.instance.user
        // Only sections the user can edit are offered. If there are none, the dialog shows no
        // choices.
        val magazines = user.sections.filter { user.canEdit(it.remoteId) }
        MaterialAlertDialogBuilder(event.activity)
                .setTitle(R.string.flip_into_title)
                .setItems(magazines.map<Section, CharSequence> { it.title }.toTypedArray()) { _, which -> flipItem(params.item, magazines[which]) }
                .show()
    }

    @JvmStatic
    fun openMoreMenu(event: NavigationContext, params: MoreMenuTarget.Params) {
        // The more menu is handled by FeedbackActions.
        FeedbackActions.show(event, params)
    }

    /**
     * What a tap on the core actions bar does: a like (true) or unlike (false) on the server, the
     * item's comments, the share chooser, a flip, or the topic (true: the item's service's).
     */
    @JvmStatic
    fun coreActionClickHandler(
            usageEvent: () -> NavigationContext,
            shareParams: () -> ShareTarget.Params,
            commentaryParams: () -> CommentaryTarget.ItemParams,
            topicParams: () -> TopicTarget.Params,
            flipParams: () -> FlipTarget.Params,
            serviceTopicParams: () -> TopicTarget.Params,
            itemAction: () -> ItemActionTarget,
    ): ((CoreAction, Boolean) -> Unit)? = { action, value ->
        when (action) {
            // true likes the item and false unlikes it, within the section from the usage event.
            CoreAction.LIKE -> likeItem(itemAction().item, usageEvent().section, value)
            // The suppliers are called only when a tap arrives, and each action calls only the
            // ones it needs.
            CoreAction.COMMENT -> openCommentary(usageEvent(), commentaryParams())
            CoreAction.SHARE -> share(usageEvent(), shareParams())
            CoreAction.FLIP -> flip(usageEvent(), flipParams())
            // The same flag chooses the topic: true gives the item's service's topic, false the
            // ordinary one.
            CoreAction.TOPIC -> openTopic(usageEvent(), if (value) serviceTopicParams() else topicParams())
        }
    }

    /** Opens the item screen on the item (on its comments when the params say so). */
    @JvmStatic
    fun openItem(event: NavigationContext, params: DetailTarget.ItemParams, isPromoted: Boolean) {
        // Like navigate, but the item and social-card flag come from detail params.
        navigate(event, NavigationTarget.ItemParams(params.item, isPromoted, params.openSocialCard))
    }
}

object DetailTarget {
    class ItemParams @JvmOverloads constructor(val item: FeedItem, val openSocialCard: Boolean = false)
}
