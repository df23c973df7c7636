package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import ads.AdRequestHelper

import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLFlippableVideoView.VideoStateMessage
import flipboard.gui.bindView
import flipboard.gui.section.CarouselItem
import flipboard.model.FeedItem
import flipboard.service.AdTracking
import flipboard.service.Section

import recycler.Recyclable

import rx.SubscriberCallback
import io.reactivex.rxjava3.disposables.Disposable

import vast.VastParser

import app.location.AutoPlayPolicy
import utils.ErrorReporter
import utils.PlaybackHelper

/**
 * A video view shown as a carousel page.
 */
class StoryboardVideoView(context: Context) : FrameLayout(context), CarouselItem, FeedItemView, PlaybackHelper.Listener, Recyclable {
    private val videoView: FLFlippableVideoView by bindView<FLFlippableVideoView>(this, R.id.storyboard_video_view)
    private val videoFrame: FrameLayout by bindView<FrameLayout>(this, R.id.storyboard_video_frame)
    val progressBar: ProgressBar by bindView<ProgressBar>(this, R.id.storyboard_progress_bar)
    val playButton: View by bindView<View>(this, R.id.storyboard_video_play_button)
    private lateinit var feedItem: FeedItem
    /**
     * Gets this view as its listener. Activity is switched through setPlaybackActive.
     */
    private val playbackHelper = PlaybackHelper(this)
    /**
     * Overlays that bind adds to videoFrame. The next bind removes them so recycled views don't
     * stack them.
     */
    private val overlayViews = mutableListOf<View>()
    private var overlayView: StoryboardOverlayView? = null
    private var videoStateSubscription: Disposable? = null
    /** Store metrics reporting details here in trackingFlags */
    private val trackingFlags = booleanArrayOf(
        false,
        false,
        false,
        false,
        false
    )

    init {
        // Must inflate before any delegated view is read. playButton on the next line depends on
        // it.
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_video, this)
        playButton.setOnClickListener(::onPlayClicked)
    }

    /** Video play button clicked, start the video */
    private fun onPlayClicked(view: View) {
        // Hide the play button
        playButton.visibility = View.GONE

        // Assign the new URL to the video view
        videoView.setVideoUrl(getItem().getCustomizerVideoUrl())

        // Resume the video playback
        videoView.start()
    }

    /** Report playback metrics */
    private fun reportMetrics() {
        // Report loops to metrics
        feedItem.getMetricValues()?.getLoops()?.let {
            // Reports getLoopCount() + 1. For example, a count of 2 is reported as 3.
            val loopCount = videoView.getLoopCount() + 1

            AdTracking.trackEvent(
                    it,
                    loopCount.toLong(),
                    feedItem.getFlintAd(),
                    false,
                    null,
                    false
            )

            videoView.resetLoopCount()
        }

        // Report watched duration
        feedItem.getMetricValues()?.getPlayback_duration()?.let {
            val duration = videoView.getTotalWatchedTime()

            // A watched time of 1 or less is not reported. For example, 1 is skipped and 2 is
            // reported.
            if (duration > 1) {
                AdTracking.trackEvent(
                        it,
                        duration,
                        feedItem.getFlintAd(),
                        false,
                        null,
                        false
                )
            }
        }
    }

    /** Report the click tracking URLs when the video is tapped */
    private fun onVideoFrameClicked(item: FeedItem, view: View) {
        AdTracking.trackClick(item.getClickTrackingUrls(), item.getFlintAd())
    }

    /** Report duration to Ad server for this video ad */
    private fun reportDuration(storyboardView: StoryboardVideoView, duration: Int) {
        // The same trackingFlags array is passed on every report. isOnScreen and atEndOfActivity
        // are always false here.
        AdRequestHelper.requestAd(
                duration = duration,
                metricValues = storyboardView.feedItem.getMetricValues(),
                vast = VastParser.parse(storyboardView.feedItem.getVAST()),
                trackingFlags = storyboardView.trackingFlags,
                isOnScreen = false,
                atEndOfActivity = false
        )
    }

    //region [FeedItemView]:

    /** Adjust the top margin of this view */
    override fun applyTopMargin(offset: Int): Boolean {
        // Ignores offset and reports success, so the margin never changes.
        return true
    }

    /** Access the item backing this view */
    override fun getItem(): FeedItem {
        // Throws until bind has run, because feedItem is lateinit.
        return feedItem
    }

    override fun getView(): StoryboardVideoView = this

    /** Bind method injects data into these views */
    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        // Assigned first, because getItem and the reporting methods read feedItem.
        feedItem = item

        // Clear out previous items
        for (view: View in overlayViews) {
            // Drops overlays added by a previous bind before new ones are created.
            videoFrame.removeView(view)
        }
        overlayViews.clear()

        // Load the video
        if (AutoPlayPolicy.isEnabled()) {
            // With autoplay off, the URL is set later by onPlayClicked.
            videoView.setVideoUrl(feedItem.getCustomizerVideoUrl())
        }
        videoView.looping = true

        // Should we autoplay with no sound?
        videoView.muted = (
                feedItem.getItemRenderHints() == null ||
                        feedItem.getItemRenderHints()!!.getAutoplayWithoutSound()
        )

        // Make video clickable if it has video info
        if (feedItem.getVideoInfo() != null) {
            // setOnClickListener also makes the frame clickable again after an earlier bind
            // disabled it.
            videoFrame.setOnClickListener {
                onVideoFrameClicked(item, it)
            }
        } else {
            videoFrame.setClickable(false)
        }

        // Bind video state observable, in place of the one an earlier bind made
        videoStateSubscription?.dispose()
        videoStateSubscription = videoView.getVideoStateObservable().subscribeWith(object : SubscriberCallback<VideoStateMessage>() {
            override fun onMessage(message: VideoStateMessage) {
                when (message.state) {
                    VideoState.Preparing, VideoState.Buffering -> {
                        // The spinner shows only while the play button is hidden, so the two never
                        // appear together.
                        if (playButton.visibility != View.VISIBLE) {
                            progressBar.visibility = View.VISIBLE
                        }
                    }
                    VideoState.Prepared, VideoState.Paused -> {
                        progressBar.visibility = View.GONE
                        // Prepared or paused shows the play button so the user can start playback.
                        playButton.visibility = View.VISIBLE
                    }
                    VideoState.Playing, VideoState.Stopped, VideoState.Buffered -> {
                        progressBar.visibility = View.GONE
                    }
                    VideoState.Error -> {
                        // Errors are only reported. Progress and play button visibility stay as
                        // they were.
                        ErrorReporter.report(IllegalStateException("Error playing video"))
                    }
                    else -> { }
                }
            }
        })

        // Add the play duration callback
        videoView.setDurationCallback { duration -> reportDuration(this, duration) }

        // Add Overlay View
        val overlayCustomizations = feedItem.getOverlayCustomizations()
        // A null or empty customization list adds no overlay.
        if (overlayCustomizations?.isNotEmpty() == true) {
            val overlay = StoryboardOverlayView(context)
            overlay.setIndex(0)
            overlay.bind(parentSection, section, feedItem)

            // Kept in overlayViews so the next bind removes it.
            videoFrame.addView(overlay)
            overlayViews.add(overlay)

            overlayView = overlay
        }
    }

    override fun isFullWidth(): Boolean {
        return true
    }

    //endregion

    //region [CarouselItem]:

    /** Indicates when this carousel page is in view and active */
    override fun setCarouselPageActive(active: Boolean) {
        // Check autoplay policy
        val shouldAutoPlay = AutoPlayPolicy.isEnabled()

        videoView.pageActive = active

        videoView.setAutoPlay(shouldAutoPlay)

        if (shouldAutoPlay) {
            // Hide the play button
            playButton.visibility = View.GONE

            // With autoplay on, the play button stays hidden. Leaving the page calls pause() and then
            // reportMetrics.
            if (active) {
                videoView.start()
            }
            else {
                videoView.pause()
                reportMetrics()
            }
        }
        else {
            // Without autoplay, activation only shows the play button, and playback waits for
            // onPlayClicked. Leaving the page still reports metrics.
            if (active) {
                // Show the play button
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
            else {
                videoView.pause()
                reportMetrics()
            }
        }

        // Notify overlay view
        overlayView?.setCarouselPageActive(active)
    }

    //endregion

    //region [PlaybackHelper.Listener]:

    override fun onTick(elapsedTime: Long) {
        // Ticks report metrics only while this view is VISIBLE.
        if (visibility == View.VISIBLE) {
            reportMetrics()
        }
    }

    /**
     * Returns the requested state as given.
     */
    override fun setPlaybackActive(active: Boolean): Boolean {
        playbackHelper.setActive(active)
        return active
    }

    //endregion

    override fun recycle() {

    }
}
