/*
 * Turns an item's attribution taps into actions. like sends the opposite of the item's current
 * liked state to the server. share opens sharing for the item, with the section and navFrom in its
 * navigation context and the window's root view as its anchor.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.ShareTarget
import flipboard.gui.section.NavigationContext
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.likeItem

/** An item's like and share, from its attribution buttons. */
object ItemActions {
    /** Likes the item on the server, or unlikes it when the user likes it already. */
    @JvmStatic
    fun like(item: FeedItem, activity: FlipboardActivity, section: Section, navFrom: String) = likeItem(item, section, !item.isLiked)

    @JvmStatic
    fun share(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String) =
            SectionNavigator.share(NavigationContext(activity, section, navFrom), ShareTarget.Params(item, activity.window.decorView))
}
