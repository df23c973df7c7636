package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import launcher.ItemIntents

object ItemUtil {
    /** Opens an album item in the item screen, in the current section. */
    @JvmStatic
    fun openAlbum(item: FeedItem, activity: FlipboardActivity, navFrom: String) {
        val section = FlipboardManager.instance.currentSection ?: return
        val intent = ItemIntents.createItemIntent(activity, item.id, section.remoteId, navFrom, false)
        ItemIntents.startItemActivity(activity, item, section, intent, 20034)
    }
}
