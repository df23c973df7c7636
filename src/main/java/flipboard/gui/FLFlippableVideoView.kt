/*
 * Wraps a MediaPlayer that draws into this view's SurfaceView and publishes every state change on
 * a BehaviorSubject, so late subscribers get the latest state. A video is prepared asynchronously
 * when its URL is set or start is called; start only records the request until onPrepared, which
 * then plays or reports Prepared. While the video plays, a one-second tick counts watched seconds
 * and feeds the duration callback. For navigation the view holds a list of feed items and an
 * index, and fullscreen is the host activity's requested orientation.
 */
package flipboard.gui

import android.content.Context
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.io.IOException
import util.findActivity

/**
 * The app's inline video player: Android's MediaPlayer drawing into a SurfaceView. It tells its
 * state, counts loops and watched time, and for its MediaControllerView plays a list of videos.
 */
class FLFlippableVideoView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), MediaControllerView.MediaPlayerController, SurfaceHolder.Callback {
    enum class VideoState { Preparing, Prepared, Buffering, Buffered, Playing, Paused, Stopped, Error }

    class VideoStateMessage(val state: VideoState)

    private val surfaceView = SurfaceView(context)
    private val states = BehaviorSubject.create<VideoStateMessage>()
    private var player: MediaPlayer? = null
    private var url: String? = null
    private var prepared = false
    private var completed = false
    /** Set by start, cleared by pause: play as soon as the video is prepared. */
    private var playRequested = false
    private var autoPlayEnabled = false
    /** Whether the carousel page showing this view is in view: autoplay waits for it. */
    var pageActive = false
    /** At its end the video plays again from its start, counting the loops. */
    var looping = false
    var muted = false
        set(value) {
            field = value
            applyVolume()
        }
    private var loops = 0
    private var watchedSeconds = 0L
    private var durationCallback: ((Int) -> Unit)? = null
    private var controls: MediaControllerView? = null
    private var videos: List<FeedItem> = emptyList()
    private var index = 0
    /**
     * The player may be created before or after the surface exists, so this flag lets whichever
     * comes second attach the display.
     */
    private var surfaceReady = false
    override var bufferPercentage = 0
        private set

    /** Every second of play counts as watched, and the position in ms goes to the duration callback. */
    private val progressTick: Runnable = Runnable {
        watchedSeconds++
        durationCallback?.invoke(currentPosition)
        // Reschedules itself, so the tick runs once a second until pause, completion or release
        // removes it.
        tickLater()
    }

    init {
        addView(surfaceView)
        surfaceView.holder.addCallback(this)
    }

    fun getVideoStateObservable(): Observable<VideoStateMessage> = states

    fun setDurationCallback(callback: (Int) -> Unit) {
        durationCallback = callback
    }

    fun setAutoPlay(autoPlay: Boolean) {
        autoPlayEnabled = autoPlay
    }

    fun getLoopCount(): Int = loops

    fun resetLoopCount() {
        loops = 0
    }

    /** Seconds played, over all loops and plays. */
    fun getTotalWatchedTime(): Long = watchedSeconds

    /** Prepares the video at the URL, unless it is the one already there. */
    fun setVideoUrl(url: String?) {
        // The same URL with a live player is kept as it is, so setting it again neither restarts
        // nor re-buffers the video.
        if (url == this.url && player != null) return
        release()
        this.url = url
        prepare()
    }

    private fun prepare() {
        val url = url ?: return
        prepared = false
        completed = false
        bufferPercentage = 0
        // Each preparation uses a new MediaPlayer; the old one has already been released by
        // setVideoUrl, or is null when start calls this.
        val player = MediaPlayer()
        this.player = player
        player.setOnPreparedListener { onPrepared() }
        player.setOnCompletionListener { onCompletion() }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener { _, _, _ -> emit(VideoState.Error); true }
        player.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> emit(VideoState.Buffering)
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> emit(VideoState.Buffered)
            }
            // Returning false leaves the info event unhandled.
            false
        }
        player.setOnBufferingUpdateListener { _, percent -> bufferPercentage = percent }
        applyVolume()
        if (surfaceReady) player.setDisplay(surfaceView.holder)
        emit(VideoState.Preparing)
        try {
            player.setDataSource(url)
            player.prepareAsync()
        } catch (e: IOException) {
            emit(VideoState.Error)
        }
    }

    private fun onPrepared() {
        prepared = true
        // Plays if start was requested, or if autoplay is on and the page is in view; otherwise it
        // waits and reports Prepared. Because && binds tighter than ||, playRequested alone is
        // enough.
        if (playRequested || autoPlayEnabled && pageActive) start() else emit(VideoState.Prepared)
    }

    private fun onCompletion() {
        if (looping) {
            // A loop restarts the same player without reporting Stopped or stopping the tick,
            // which keeps counting.
            loops++
            player?.seekTo(0)
            player?.start()
            return
        }
        removeCallbacks(progressTick)
        completed = true
        playRequested = false
        // A final callback with the full duration, such as 30000 for a 30-second video, comes
        // before Stopped is emitted.
        durationCallback?.invoke(duration)
        emit(VideoState.Stopped)
        controls?.show()
    }

    private fun applyVolume() = player?.setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f)

    private fun emit(state: VideoState) = states.onNext(VideoStateMessage(state))

    private fun tickLater() {
        removeCallbacks(progressTick)
        postDelayed(progressTick, DateUtils.SECOND_IN_MILLIS)
    }

    /** Plays now, or once prepared; at the end of the video, from its start. */
    override fun start() {
        playRequested = true
        if (player == null) prepare()
        // Nothing more happens until the video is prepared, or when it is already playing;
        // onPrepared calls start again because playRequested is now set.
        val player = player?.takeIf { prepared && !it.isPlaying } ?: return
        // After completion the video starts again from 0 rather than at its end.
        if (completed) player.seekTo(0)
        completed = false
        player.start()
        tickLater()
        emit(VideoState.Playing)
    }

    override fun pause() {
        playRequested = false
        // The request is cleared even when nothing is playing, so a pending preparation won't
        // start play.
        val player = player?.takeIf { isPlaying() } ?: return
        player.pause()
        removeCallbacks(progressTick)
        emit(VideoState.Paused)
    }

    override fun isPlaying(): Boolean = prepared && player?.isPlaying == true

    override val duration: Int
        get() = if (prepared) player!!.duration else 0

    /** At the end of the video this is its duration. */
    override val currentPosition: Int
        get() = if (!prepared) 0 else if (completed) duration else player!!.currentPosition

    override fun seekTo(position: Int) {
        if (!prepared) return
        // A seek leaves the completed state, so the next start plays from the new position instead
        // of 0.
        completed = false
        player!!.seekTo(position)
    }

    override fun restartPlayback() {
        if (!isPlaying()) start()
    }

    /** The video is prepared again when played. */
    private fun release() {
        removeCallbacks(progressTick)
        player?.release()
        player = null
        // url is kept, so a start after release prepares the same video again.
        prepared = false
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        player?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        player?.setDisplay(null)
    }

    /** Adds the inline controls, shown on a tap and at the end of the video. */
    fun enableControls() {
        val controls = MediaControllerView(context, this)
        this.controls = controls
        addView(controls)
        controls.bindListeners()
        setOnClickListener { if (controls.isShowing) controls.hide() else controls.show() }
    }

    /** Takes the videos to play in order, with the one at index prepared. */
    fun setVideos(videos: List<FeedItem>, index: Int) {
        this.videos = videos
        this.index = index
        // index must lie within the list, because videos[index] throws otherwise.
        setVideoUrl(videos[index].videoURL)
    }

    private fun play(index: Int) {
        // next and previous depend on hasNext and hasPrevious being checked first, because this
        // reads videos[index] directly.
        setVideos(videos, index)
        start()
    }

    val currentItem: FeedItem?
        get() = videos.getOrNull(index)

    override fun hasNavigation() = videos.size > 1

    override fun hasPrevious() = index > 0

    override fun hasNext() = index < videos.size - 1

    override fun nextItem(): FeedItem? = videos.getOrNull(index + 1)

    override fun next() = play(index + 1)

    override fun previous() = play(index - 1)

    /** Fullscreen is the screen turned to landscape. */
    override fun isFullscreen() = findActivity(this).requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

    override fun enterFullscreen() {
        findActivity(this).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    override fun exitFullscreen() {
        findActivity(this).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
