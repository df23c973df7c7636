/*
 * Draws a translucent playback overlay over a video and drives it through a MediaPlayerController
 * supplied by the host, covering play/pause, seeking, fullscreen, previous/next and an up-next
 * countdown. The owner calls bindListeners once to attach the click and seek handlers and set the
 * seek-bar scale, then show and hide switch the overlay with 300 ms fades. While the overlay is
 * shown, a 100 ms interval timer polls the controller to move the seek bar, buffer bar and elapsed
 * time; pausing, dragging, hiding and detaching stop it. When playback sits at its end and a next
 * item exists, a countdown runs for a number of seconds taken from RemoteConfig and then advances.
 * autoNextCancelled remembers a dismissed countdown until navigation resets it.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.RemoteConfig
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import util.StringFormatter.format
import utils.DisplayUtils.setTextAndVisibility
import rx.SubscriberCallback
import rx.bindTo
import app.location.TimeFormatter.formatDuration
import app.location.AutoPlayController.Companion.contextOf

class MediaControllerView : ConstraintLayout {
    private val playTimeView: TextView by bindView(R.id.media_controller_playtime)
    private val seekBar: SeekBar by bindView(R.id.media_controller_seek_bar)
    private val playButton: ImageView by bindView(R.id.media_controller_play)
    private val durationView: TextView by bindView(R.id.media_controller_duration)
    private val fullscreenButton: ImageView by bindView(R.id.media_controller_fullscreen)
    private val nextButton: ImageView by bindView(R.id.media_controller_next)
    private val previousButton: ImageView by bindView(R.id.media_controller_previous)
    private val manualNextGroup: View by bindView(R.id.media_controller_manual_next_group)

    private val autoNextVideoTitleView: TextView by bindView(R.id.media_controller_auto_next_video_title)
    private val autoNextVideoPublisher: TextView by bindView(R.id.media_controller_auto_next_video_publisher)
    private val autoNextVideoDuration: TextView by bindView(R.id.media_controller_auto_next_video_duration)
    private val autoNextVideoImageView: FLMediaView by bindView(R.id.media_controller_auto_next_video_image)
    private val autoNextCountDownView: TextView by bindView(R.id.media_controller_auto_next_countdown)
    private val autoNextCancelButton: View by bindView(R.id.media_controller_auto_next_cancel_button)
    private val autoNextGroup: View by bindView(R.id.media_controller_auto_next_group)
    private val autoNextButton: View by bindView(R.id.media_controller_auto_next_button)

    /**
     * Supplied at construction and the only source of playback state; every update reads it fresh
     * rather than caching positions.
     */
    val mediaPlayerController: MediaPlayerController
    /**
     * Last orientation seen by onConfigurationChanged; it starts at 0, which differs from the
     * portrait and landscape values, so the first notification refreshes the fullscreen icon.
     */
    private var orientation = 0
    private var autoNextCancelled = false // Whether the auto-play next countdown has been dismissed
    /**
     * Handle of the 100 ms progress poll; null while no poll runs.
     */
    private var progressDisposable: Disposable? = null
    /**
     * Handle of the up-next countdown, set while one runs and cleared when it completes or is
     * dismissed; hide() checks it to decide whether to mark auto-next cancelled.
     */
    private var autoNextDisposable: Disposable? = null

    /**
     * Kept as one instance so show() can remove a pending auto-hide before posting it again.
     */
    private val hideRunnable = Runnable { hide() }

    /**
     * The view starts GONE, and no control responds to taps until bindListeners() is called.
     */
    constructor(context: Context, mediaPlayerController: MediaPlayerController) : super(context) {
        this.mediaPlayerController = mediaPlayerController
        LayoutInflater.from(context).inflate(R.layout.media_controller, this)
        setBackgroundResource(R.color.translucent_black_66)
        visibility = GONE
    }

    /**
     * The timer is stopped before pausing and started before starting, so polling runs alongside
     * playback; the icon is refreshed last so it shows the new state.
     */
    private fun togglePlayback() {
        if (mediaPlayerController.isPlaying()) {
            stopProgressTimer()
            mediaPlayerController.pause()
        } else {
            startProgressTimer()
            mediaPlayerController.start()
        }
        updatePlayButton()
    }

    private fun startProgressTimer() {
        // A timer already running is replaced, so only one ever ticks.
        progressDisposable?.dispose()
        // Ticks on a background clock; onBackpressureDrop discards ticks the main thread hasn't
        // handled yet instead of queueing them.
        progressDisposable = Flowable.interval(100L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateProgress() }
    }

    private fun stopProgressTimer() {
        progressDisposable?.let {
            it.dispose()
            progressDisposable = null
        }
    }

    private fun updateProgress() {
        // Polls only while playing; a paused player leaves the last drawn values in place.
        if (mediaPlayerController.isPlaying()) {
            val position = mediaPlayerController.currentPosition
            val duration = mediaPlayerController.duration
            // Leaves the bar untouched while playback is ahead of the buffer. For example, buffer
            // 40 with position at 50% of duration returns early. An unknown (zero) duration skips it.
            if (duration > 0 && mediaPlayerController.bufferPercentage < position * 100 / duration) {
                return
            }
            if (duration > 0) {
                // Multiplying before dividing keeps integer precision, in Long so long videos don't
                // overflow. For example, max 1000, position 30000, duration 120000 gives 250.
                seekBar.progress = (seekBar.max.toLong() * position / duration).toInt()
            }
            // The buffer bar uses the same 0..max scale, so with max 1000 and buffer 40 it is
            // drawn at 400.
            seekBar.secondaryProgress = seekBar.max * mediaPlayerController.bufferPercentage / 100
            playTimeView.text = formatTime(position)
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and shows hours only when there are any;
     * 3725000 gives "1:02:05" and 65000 gives "01:05".
     */
    private fun formatTime(milliSeconds: Int): String {
        val seconds = milliSeconds / DateUtils.SECOND_IN_MILLIS
        val secondsRemains = seconds % 60
        val minutesRemains = milliSeconds / DateUtils.MINUTE_IN_MILLIS % 60
        val hoursRemains = milliSeconds / DateUtils.HOUR_IN_MILLIS

        return if (hoursRemains > 0) {
            Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hoursRemains, minutesRemains, secondsRemains).toString()
        } else {
            Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d", minutesRemains, secondsRemains).toString()
        }
    }

    private fun setAutoNextVisible(visible: Boolean) {
        // The up-next panel and the manual next group are shown in turn, never together.
        autoNextGroup.visibility = if (visible) VISIBLE else View.GONE
        manualNextGroup.visibility = if (visible) View.GONE else VISIBLE
    }

    private fun updateAutoNextState() {
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            // The preview fields are filled whenever a next item exists, even when the countdown
            // panel stays hidden.
            mediaPlayerController.nextItem()?.let { nextItem ->
                setTextAndVisibility(autoNextVideoTitleView, nextItem.strippedTitle)
                setTextAndVisibility(autoNextVideoPublisher, nextItem.authorSectionLink?.title)
                setTextAndVisibility(autoNextVideoDuration, formatDuration(nextItem.duration).toString())
                ImageLoader.with(context).load(nextItem.availableImage).into(autoNextVideoImageView)
            }
        }

        // The countdown starts only when the position equals the duration, a next item exists and
        // the user hasn't dismissed it.
        if (!autoNextCancelled && hasNext && mediaPlayerController.currentPosition == mediaPlayerController.duration) {
            val secondsLeft = RemoteConfig.current().playerAutoPlayCountDownSeconds
            autoNextCountDownView.text = format(contextOf(this).getString(R.string.up_next_countdown), secondsLeft)
            // A countdown already running is replaced, so next() runs once.
            autoNextDisposable?.dispose()
            // intervalRange emits 0 through secondsLeft one second apart, starting at once; with 5
            // seconds the text reads 5, 4, 3, 2, 1, 0, and completion follows about five seconds
            // after the start.
            autoNextDisposable = Observable.intervalRange(0L, secondsLeft + 1L, 0L, 1L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).bindTo(this)
                    .doOnNext {
                        autoNextCountDownView.text = format(contextOf(this).getString(R.string.up_next_countdown), secondsLeft - it)
                    }
                    .doOnComplete {
                        autoNextCancelled = false
                        mediaPlayerController.next()
                        // Cleared before hide(), so hide() doesn't treat this finished countdown
                        // as a cancellation.
                        autoNextDisposable = null
                        hide()
                    }
                    .subscribeWith(SubscriberCallback())
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    private fun updateFullscreenIcon() = fullscreenButton.setImageResource(if (mediaPlayerController.isFullscreen()) R.drawable.ic_exit_fullscreen else R.drawable.ic_fullscreen)
    private fun updateNavigationButtons() {
        // Navigation buttons keep their layout space in every case; only alpha and clickability
        // change.
        if (mediaPlayerController.hasNavigation()) {
            previousButton.visibility = VISIBLE
            nextButton.visibility = VISIBLE
            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1.0f
                previousButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.previous()
                    hide()
                }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                // setOnClickListener makes a view clickable even when given null, so clickable is
                // turned off after it.
                previousButton.isClickable = false
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1.0f
                nextButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.next()
                    hide()
                }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            // Without navigation both buttons become fully transparent and inert.
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false
            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    /**
     * Hiding while the countdown runs stops it and marks auto-next cancelled, so a later show() at
     * the end doesn't restart it.
     */
    fun hide() {
        autoNextDisposable?.let {
            it.dispose()
            autoNextCancelled = true
            autoNextDisposable = null
        }

        if (isShowing) {
            try {
                stopProgressTimer()
                animate().alpha(0.0f).setInterpolator(DecelerateInterpolator()).setDuration(300).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // INVISIBLE rather than GONE keeps the layout size; isShowing turns false
                        // only when the fade ends.
                        visibility = View.INVISIBLE
                    }
                })
            } catch (ex: IllegalArgumentException) {
                Log.w("video", "already removed")
            }
        }
    }

    /**
     * Must run once after construction; until then the seek bar keeps SeekBar's default max of
     * 100, and both progress mappings use that scale.
     */
    fun bindListeners() {
        playButton.setOnClickListener {
            togglePlayback()
            show()
        }
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener)
        // A 1000-step scale gives both progress and seeking a resolution of a tenth of a percent.
        seekBar.max = 1000
        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isFullscreen()) {
                mediaPlayerController.exitFullscreen()
            } else {
                mediaPlayerController.enterFullscreen()
            }
            updateFullscreenIcon()
        }
        // Dismissing keeps the overlay on screen and shows the manual next controls in place of
        // the countdown.
        autoNextCancelButton.setOnClickListener {
            autoNextCancelled = true
            autoNextDisposable?.let {
                it.dispose()
                autoNextDisposable = null
            }
            setAutoNextVisible(false)
        }
        // Skips to the next item without waiting; the disposable is cleared before hide(), so
        // hide() doesn't count this as a cancellation.
        autoNextButton.setOnClickListener {
            autoNextDisposable?.let {
                it.dispose()
                autoNextDisposable = null
            }
            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.next()
                autoNextCancelled = false
            }
            hide()
        }
    }

    /**
     * True only once the fade-in has ended, because show() sets VISIBLE in the animation's end
     * callback.
     */
    val isShowing: Boolean
        get() = visibility == VISIBLE

    /**
     * Refreshes every control from the controller before fading in, so repeated calls also refresh
     * the whole display.
     */
    fun show() {
        durationView.text = formatTime(mediaPlayerController.duration)
        updatePlayButton()
        updateNavigationButtons()
        updateAutoNextState()
        startProgressTimer()
        animate().alpha(1.0f).setInterpolator(DecelerateInterpolator()).setDuration(300).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                visibility = VISIBLE
            }
        })
        // Removing the pending hide first makes each show() restart the three-second timer instead
        // of leaving an earlier hide queued.
        removeCallbacks(hideRunnable)
        // Auto-hide only when more than three seconds of playback remain
        if (mediaPlayerController.duration - mediaPlayerController.currentPosition > 3000L) {
            postDelayed(hideRunnable, 3000L)
        }
    }

    /**
     * Shows pause while playing, replay when the position has reached the duration, and play
     * otherwise.
     */
    fun updatePlayButton() = playButton.setImageResource(if (mediaPlayerController.isPlaying()) R.drawable.ic_pause_player else if (mediaPlayerController.currentPosition == mediaPlayerController.duration) R.drawable.ic_replay_player else R.drawable.ic_play_player)

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The icon is refreshed only when the orientation really changes, not on every other
        // configuration change.
        if (orientation != newConfig.orientation) {
            updateFullscreenIcon()
            orientation = newConfig.orientation
        }
    }

    private val seekBarChangeListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        // Progress when a drag began, compared on release to detect a backward seek.
        private var lastProgress = 0
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            // Programmatic progress updates from updateProgress arrive with fromUser false and
            // must not seek.
            if (!fromUser) {
                return
            }
            // Inverse of the progress mapping. Progress 250 of 1000 on a 120000 ms item seeks to
            // 30000. Multiplied in Long so long videos don't overflow.
            val newPosition = (mediaPlayerController.duration.toLong() * progress / seekBar.max).toInt()
            mediaPlayerController.seekTo(newPosition)
        }

        // Polling stops during the drag so updateProgress can't move the thumb under the user's
        // finger.
        override fun onStartTrackingTouch(bar: SeekBar) {
            lastProgress = seekBar.progress
            stopProgressTimer()
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // Dragging backward calls restartPlayback; moving from 600 to 200 calls it, while
            // moving from 200 to 600 doesn't.
            if (seekBar.progress < lastProgress) {
                mediaPlayerController.restartPlayback()
            }
            lastProgress = seekBar.progress
            // Redraws at once, then resumes the polling that was stopped when the drag began.
            updateProgress()
            updatePlayButton()
            startProgressTimer()
        }

    }

    /**
     * Disposes the progress poll so it stops firing once the view is off the window.
     */
    override fun onDetachedFromWindow() {
        stopProgressTimer()
        super.onDetachedFromWindow()
    }

    /**
     * The view treats duration and currentPosition as milliseconds and bufferPercentage as a 0 to
     * 100 value, and it reads all three on the main thread.
     */
    interface MediaPlayerController {
        fun hasPrevious(): Boolean
        fun isFullscreen(): Boolean
        fun nextItem(): FeedItem?
        fun restartPlayback()
        fun isPlaying(): Boolean
        fun start()
        fun next()
        fun hasNavigation(): Boolean
        fun hasNext(): Boolean
        fun pause()
        fun exitFullscreen()
        val duration: Int
        fun previous()
        val bufferPercentage: Int
        fun enterFullscreen()
        fun seekTo(position: Int)
        val currentPosition: Int
    }

}
