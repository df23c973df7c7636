/*
 * Sends one item to the video screen under the current screen's section.
 */
package app.location

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import launcher.VideoLauncher

/** Opens items that no feed holds, which are ads' videos: on the video screen, from the screen's section. */
object ItemOpener {
    fun open(activity: FlipboardActivity, item: FeedItem, navFrom: String) {
        // When the screen has no current section, the section id is empty.
        VideoLauncher.openVideo(activity, activity.getCurrentSection()?.sectionId() ?: "", null, item.id, item, item.sourceURL, navFrom, true, false)
    }
}
