/*
 * Opens a card item's source URL as a view intent that carries the section, navigation source,
 * carousel position and promotion flag.
 */
package cards

import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import items.CardItem

/** Opens a card item's page; a card without one doesn't launch. */
object CardLauncher {
    fun tryLaunch(activity: FlipboardActivity, section: Section, item: CardItem, navFrom: String, positionInCarousel: Int, isItemPromoted: Boolean): Boolean {
        // An item without a sourceURL returns false, and no intent is sent.
        val url = item.feedItem().sourceURL ?: return false
        // ACTION_VIEW on the parsed URL lets the system pick the handler. The extras go with it.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .putExtra("extra_section_id", section.remoteId)
                .putExtra("extra_nav_from", navFrom)
                .putExtra("position_in_round_up_item_carousel", positionInCarousel)
                .putExtra("extra_item_promoted", isItemPromoted))
        return true
    }
}
