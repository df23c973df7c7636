/*
 * Item helpers for screens. They open an album item in the item screen within the activity's
 * current section, and format a metric through a string resource with its value and display name.
 * They also read an author's small image URL. openAlbum does nothing when the activity has no
 * current section.
 */
package flipboard.util

import android.content.Context
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Metric
import launcher.ItemIntents

object ItemUtil {
    /** Opens an album item in the item screen, in the section of the screen it was tapped in. */
    @JvmStatic
    fun openAlbum(item: FeedItem, activity: FlipboardActivity, navFrom: String) {
        val section = activity.getCurrentSection() ?: return
        val intent = ItemIntents.createItemIntent(activity, item.id, section.remoteId, navFrom, false)
        ItemIntents.startItemActivity(activity, item, section, intent, 20034)
    }

    /** The metric as the screen shows it, such as "12 followers". */
    fun formatMetric(context: Context, metric: Metric): String = context.getString(R.string.metric_format, metric.value, metric.displayName)

    /** The URL of the author's picture, as the service sends it. */
    fun authorImageUrl(image: Image?, service: String?): String? = image?.smallURL
}
