/*
 * Starts the video screen with one intent carrying the section id, remote id, item id, video URL,
 * nav source and the autoplay and fullscreen flags as extras. No result is expected back, and a
 * null remote id or URL goes in as a null extra.
 */
package launcher

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.activities.VideoActivity
import flipboard.model.FeedItem

/** Opens the video screen on a video item. */
object VideoLauncher {
    fun openVideo(activity: FlipboardActivity, sectionId: String, remoteId: String?, itemId: String, item: FeedItem, videoUrl: String?, navFrom: String, autoPlay: Boolean, fullscreen: Boolean) {
        activity.startActivity(Intent(activity, VideoActivity::class.java)
                .putExtra("sid", sectionId)
                .putExtra("extra_remote_id", remoteId)
                .putExtra("extra_current_item", itemId)
                .putExtra("extra_video_url", videoUrl)
                .putExtra("extra_nav_from", navFrom)
                .putExtra("extra_auto_play", autoPlay)
                .putExtra("extra_fullscreen", fullscreen))
    }
}
