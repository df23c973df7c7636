/*
 * Opens the item screen in two steps. createItemIntent puts the item id, section id, nav source
 * and social card flag into extras. The start methods then record the current section and launch
 * the intent for a result.
 */
package launcher

import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.activities.ItemActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Builds and starts the item screen. */
object ItemIntents {
    fun createItemIntent(activity: FlipboardActivity, itemId: String, sectionId: String, navFrom: String, openSocialCard: Boolean): Intent {
        return Intent(activity, ItemActivity::class.java)
                .putExtra("extra_current_item", itemId)
                .putExtra("sid", sectionId)
                .putExtra("extra_nav_from", navFrom)
                .putExtra("extra_open_social_card", openSocialCard)
    }

    fun startItemActivity(activity: FlipboardActivity, item: FeedItem, section: Section, intent: Intent, requestCode: Int) {
        // Launches with no extra options.
        startItemActivityWithOptions(activity, item, section, intent, requestCode, null)
    }

    fun startItemActivityWithOptions(activity: FlipboardActivity, item: FeedItem, section: Section, intent: Intent, requestCode: Int, options: Bundle?) {
        // The manager's current section and item are set before the launch, so they already point
        // at this item when the new screen starts.
        FlipboardManager.instance.updateCurrentSection(section, item)
        activity.startActivityForResult(intent, requestCode, options)
    }
}
