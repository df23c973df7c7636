/*
 * Turns an ad's video into a video feed item and opens it on the video screen. The given context
 * must be a FlipboardActivity.
 */
package ads

import android.content.Context
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import launcher.VideoLauncher

/** What taps on an ad do beyond opening links. */
object AdClickHandler {
    /** Plays the ad's video on the video screen. */
    @JvmStatic
    fun playVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section) {
        // The item is built on the spot: the video URL serves as its id, its video URL and the URL
        // passed to the launcher.
        val item = FeedItem().apply {
            id = videoInfo.url
            type = "video"
            videoURL = videoInfo.url
        }
        // The cast throws when the context is not a FlipboardActivity.
        VideoLauncher.openVideo(context as FlipboardActivity, section.sectionId(), null, item.id, item, videoInfo.url, "layout", true, false)
    }
}
