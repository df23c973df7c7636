/*
 * Builds the video screen from intent extras: the videos of section "sid", starting at
 * "extra_current_item", or a single "extra_video_url" when that item is not among them. On a
 * television, the TvPlayerControlView drives playback through ControlsPlayer and through this
 * screen as its MediaPlayerController, whose members all delegate to the FLFlippableVideoView. On
 * other devices the TV controls are removed and the video view shows its own. Moving to the next
 * or previous video also reports a usage event with the start method.
 */
package flipboard.activities

import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat.Type.systemBars
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleBasePlayer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.TvPlayerControlView
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import rx.bindTo

/**
 * The video screen: plays the section's videos from the one opened, or else the given video URL,
 * with inline controls, or on a TV with ExoPlayer's, which bring the system bars along.
 */
class VideoActivity : FlipboardActivity(), TvPlayerControlView.MediaPlayerController {
    private lateinit var videoView: FLFlippableVideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        videoView = findViewById(R.id.video_player)
        val controls = findViewById<TvPlayerControlView>(R.id.video_tv_controls)
        val section = FlipboardManager.instance.user.getSectionById(intent.getStringExtra("sid"))
        val videos = section.getItems().filter { it.isVideo }
        // indexOfFirst gives -1 when the item is absent or the extra is missing, and that selects
        // the URL path below; for example, videos a, b, c with item b give index 1.
        val index = videos.indexOfFirst { it.id == intent.getStringExtra("extra_current_item") }
        // With neither a known item nor a URL there is nothing to play, so the screen closes.
        if (index < 0 && intent.getStringExtra("extra_video_url") == null) return finish()
        // Only the mode-type bits are compared, so night-mode or other uiMode flags don't affect
        // the TV check.
        if (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) {
            controls.player = ControlsPlayer(videoView)
            controls.mediaPlayerController = this
            videoView.setOnClickListener { controls.show() }
            controls.showHideCallback = { shown -> WindowCompat.getInsetsController(window, window.decorView).run { if (shown) show(systemBars()) else hide(systemBars()) } }
            // At the end of a video the controls show, with the countdown to the next one.
            videoView.getVideoStateObservable().filter { it.state == VideoState.Stopped }.bindTo(this).subscribe { controls.show() }
        } else {
            (controls.parent as ViewGroup).removeView(controls)
            videoView.enableControls()
        }
        // setVideos prepares the chosen video from the list; with a negative index only the URL is
        // prepared, and there is no list to move through.
        if (index < 0) videoView.setVideoUrl(intent.getStringExtra("extra_video_url")) else videoView.setVideos(videos, index)
        if (intent.getBooleanExtra("extra_auto_play", false)) videoView.start()
        if (intent.getBooleanExtra("extra_fullscreen", false)) videoView.enterFullscreen()
    }

    override fun getPageName(): String = "video"

    /**
     * Widened to Long for the controller interface; both values are 0 until the video is prepared.
     */
    override val currentPosition get() = videoView.currentPosition.toLong()
    override val duration get() = videoView.duration.toLong()
    override val nextItem get() = videoView.nextItem()
    override val isFullscreen get() = videoView.isFullscreen()
    override val isNavigable get() = videoView.hasNavigation()

    override fun hasNext() = videoView.hasNext()

    override fun hasPrevious() = videoView.hasPrevious()

    override fun playNext(method: UsageEvent.PlaybackStartMethodData) {
        videoView.next()
        // Reported after the move, so target_id is the id of the video that has just become
        // current.
        reportStart(method)
    }

    override fun playPrevious(method: UsageEvent.PlaybackStartMethodData) {
        videoView.previous()
        reportStart(method)
    }

    override fun enterFullscreen() = videoView.enterFullscreen()

    override fun exitFullscreen() = videoView.exitFullscreen()

    /** Tells the server which video started, and how. */
    private fun reportStart(method: UsageEvent.PlaybackStartMethodData) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "video")
                .set(UsageEvent.CommonEventData.target_id, videoView.currentItem?.id)
                .set(UsageEvent.CommonEventData.method, method)
                .submit()
    }
}

/** The inline player as an ExoPlayer Player, for ExoPlayer's controls: play, pause and seek. */
private class ControlsPlayer(private val video: FLFlippableVideoView) : SimpleBasePlayer(Looper.getMainLooper()) {
    init {
        // Every state change of the video view invalidates this player, so the controls call
        // getState again and see the new play state and position.
        video.getVideoStateObservable().subscribe { invalidateState() }
    }

    override fun getState(): State = State.Builder()
            .setAvailableCommands(Player.Commands.Builder().addAll(Player.COMMAND_PLAY_PAUSE, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_MEDIA_ITEM,
                    Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_TIMELINE).build())
            .setPlayWhenReady(video.isPlaying(), Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlaybackState(if (video.duration == 0) Player.STATE_BUFFERING else if (video.currentPosition == video.duration) Player.STATE_ENDED else Player.STATE_READY)
            .setPlaylist(listOf(MediaItemData.Builder(video.currentItem?.id ?: "").setDurationUs(video.duration * 1000L).build()))
            .setContentPositionMs { video.currentPosition.toLong() }
            .build()

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        if (playWhenReady) video.start() else video.pause()
        return Futures.immediateVoidFuture()
    }

    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        // Only the position is used, because the playlist holds one item and mediaItemIndex cannot
        // point elsewhere.
        video.seekTo(positionMs.toInt())
        return Futures.immediateVoidFuture()
    }
}
