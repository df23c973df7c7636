package flipboard.activities

import android.net.Uri
import android.os.Bundle
import android.widget.VideoView

/** The video screen: plays a video item's video. */
class VideoActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        setContentView(videoView)
        val url = intent.getStringExtra("extra_video_url") ?: return finish()
        videoView.setVideoURI(Uri.parse(url))
        if (intent.getBooleanExtra("extra_auto_play", false)) videoView.start()
    }

    override fun getPageName(): String = "video"
}
