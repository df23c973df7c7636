package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import launcher.ItemIntents

/** Where a tap leads: what was tapped, in which section, from where. */
class UsageEvent2(val activity: FlipboardActivity, val section: Section, val navFrom: String)

sealed class NavigationTarget {
    class ItemParams(val item: FeedItem, val isPromoted: Boolean, val openSocialCard: Boolean) : NavigationTarget()
}

/** Opens the screens an item leads to. */
object SectionNavigator {
    @JvmStatic
    fun navigate(event: UsageEvent2, params: NavigationTarget.ItemParams) {
        val intent = ItemIntents.createItemIntent(event.activity, params.item.id, event.section.remoteId, event.navFrom, params.openSocialCard)
                .putExtra("extra_item_promoted", params.isPromoted)
        ItemIntents.startItemActivity(event.activity, params.item, event.section, intent, 20034)
    }
}
