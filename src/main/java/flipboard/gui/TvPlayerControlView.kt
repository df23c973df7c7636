/*
 * Extends the ExoPlayer control bar with a fullscreen toggle, previous and next buttons, and an
 * "up next" card that counts down and then plays the next item. Every action goes through a
 * MediaPlayerController supplied by the host. show() refreshes the buttons, chooses between the
 * auto-next and manual-next groups, and sets the auto-hide timeout before calling super. hide()
 * stops any running countdown and marks it cancelled. The listeners, the countdown and hide()
 * share autoNextDisposable and autoNextCancelled, so a countdown that was cut short does not
 * restart until a play action clears the flag.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.text.format.DateUtils
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.exoplayer2.ui.PlayerControlView

import app.location.AutoPlayController
import app.location.TimeFormatter
import util.StringFormatter
import utils.setTextAndVisibility
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.RemoteConfig
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import rx.SubscriberCallback
import rx.bindTo

import java.util.concurrent.TimeUnit

class TvPlayerControlView(
        context: Context,
        attrs: AttributeSet
) : PlayerControlView(context, attrs) {
    private val playButton: ImageView by bindView(R.id.exo_play)
    private val fullscreenButton: ImageView by bindView(R.id.tv_player_control_fullscreen)
    private val nextButton: ImageView by bindView(R.id.tv_player_control_next)
    private val previousButton: ImageView by bindView(R.id.tv_player_control_previous)
    private val manualNextGroup: View by bindView(R.id.tv_player_control_manual_next_group)
    private val autoNextVideoTitleView: TextView by bindView(R.id.tv_player_control_auto_next_video_title)
    private val autoNextVideoPublisher: TextView by bindView(R.id.tv_player_control_auto_next_video_publisher)
    private val autoNextVideoDuration: TextView by bindView(R.id.tv_player_control_auto_next_video_duration)
    private val autoNextVideoImageView: FLMediaView by bindView(R.id.tv_player_control_auto_next_video_image)
    private val autoNextCountDownView: TextView by bindView(R.id.tv_player_control_auto_next_countdown)
    private val autoNextCancelButton: View by bindView(R.id.tv_player_control_auto_next_cancel_button)
    private val autoNextGroup: View by bindView(R.id.tv_player_control_auto_next_group)
    private val autoNextButton: View by bindView(R.id.tv_player_control_auto_next_button)

    /**
     * Must be assigned before show(), any button click or a configuration change. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mediaPlayerController: MediaPlayerController
    /**
     * Starts at 0, which matches neither portrait nor landscape, so the first real orientation
     * change refreshes the fullscreen icon.
     */
    private var lastOrientation: Int = 0
    /**
     * Handle to the running countdown, or null when none runs. Every path that stops the countdown
     * also nulls this handle, so hide() can tell whether one was active.
     */
    private var autoNextDisposable: Disposable? = null
    /**
     * While true, startAutoNextCountdown shows the manual group instead of starting a new
     * countdown, even when playback sits at its end.
     */
    private var autoNextCancelled: Boolean = false

    init {
        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isFullscreen) {
                mediaPlayerController.exitFullscreen()
            } else {
                mediaPlayerController.enterFullscreen()
            }
            // The icon is read back from the controller's isFullscreen, so it follows whatever
            // state the controller actually reached.
            updateFullscreenButton()
        }
        autoNextCancelButton.setOnClickListener {
            // Reopening the controls at the end of the video will not restart the countdown the
            // user just dismissed.
            autoNextCancelled = true
            autoNextDisposable?.dispose()
            autoNextDisposable = null
            updateNextGroups(false)
        }
        autoNextButton.setOnClickListener {
            autoNextDisposable?.dispose()
            autoNextDisposable = null
            // The cancel flag is cleared only when a next item really starts playing.
            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_manual)
                autoNextCancelled = false
            }
            // The countdown was already nulled above, so hide() does not mark it as cancelled.
            hide()
        }
    }

    private fun updateNextGroups(showAutoNext: Boolean) {
        // Animates the swap between the two groups, which always have opposite visibility.
        TransitionManager.beginDelayedTransition(this)
        autoNextGroup.visibility = if (showAutoNext) View.VISIBLE else View.GONE
        manualNextGroup.visibility = if (!showAutoNext) View.VISIBLE else View.GONE
    }

    private fun startAutoNextCountdown() {
        // The card is filled whenever a next item exists, even if no countdown starts, so it is
        // ready if shown later.
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            mediaPlayerController.nextItem?.also { item ->
                autoNextVideoTitleView.setTextAndVisibility(item.strippedTitle)
                autoNextVideoPublisher.setTextAndVisibility(item.authorSectionLink?.title)
                autoNextVideoDuration.setTextAndVisibility(TimeFormatter.formatDuration(item.duration).toString())
                ImageLoader.with(context).load(item.availableImage).into(autoNextVideoImageView)
            }
        }
        // The countdown needs an exact end position. For example, position 59,000 of 60,000 ms
        // shows the manual group instead.
        if (!autoNextCancelled && hasNext && mediaPlayerController.currentPosition == mediaPlayerController.duration) {
            val autoPlayCountDown = RemoteConfig.current().playerAutoPlayCountDownSeconds
            // Sets the starting number before the first tick, so the card never shows stale text.
            autoNextCountDownView.text = StringFormatter.format(AutoPlayController.contextOf(this).getString(R.string.up_next_countdown), autoPlayCountDown)
            // A countdown already running is replaced, so playNext runs once.
            autoNextDisposable?.dispose()
            // Emits 0..n with the first value immediately and then one value per second. With n =
            // 5 the text reads 5, 4, 3, 2, 1, 0 over five seconds, and then the stream completes.
            autoNextDisposable = Observable.intervalRange(0, (autoPlayCountDown + 1).toLong(), 0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                    .bindTo(this)
                    .doOnNext {
                        autoNextCountDownView.text = StringFormatter.format(AutoPlayController.contextOf(this).getString(R.string.up_next_countdown), autoPlayCountDown - it)
                    }
                    .doOnComplete {
                        // Cleared so the next item's end can run its own countdown.
                        autoNextCancelled = false
                        mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_countdown)
                        // Nulled before hide(), so a countdown that finished on its own is not
                        // recorded as cancelled.
                        autoNextDisposable = null
                        hide()
                    }
                    .subscribeWith(SubscriberCallback())
            updateNextGroups(true)
        } else {
            updateNextGroups(false)
        }
    }

    private fun updateFullscreenButton() {
        fullscreenButton.setImageResource(
                if (mediaPlayerController.isFullscreen) R.drawable.ic_exit_fullscreen else R.drawable.ic_fullscreen
        )
        fullscreenButton.visibility = View.VISIBLE
    }

    private fun updatePlayButton() {
        // When position equals duration, the video has ended, so the button offers replay.
        if (mediaPlayerController.duration == mediaPlayerController.currentPosition) {
            playButton.setImageResource(R.drawable.ic_replay_player)
        } else {
            playButton.setImageResource(R.drawable.ic_play_player)
        }
    }

    private fun updateNextPreviousButtons() {
        // When the controller is not navigable, both buttons are hidden through alpha 0 rather
        // than visibility and are made unclickable.
        if (mediaPlayerController.isNavigable) {
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1f
                previousButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.playPrevious(UsageEvent.PlaybackStartMethodData.manual_previous)
                    hide()
                }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                // Set after setOnClickListener(null), because setting any listener, even null,
                // makes an Android view clickable.
                previousButton.isClickable = false
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1f
                nextButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.manual_next)
                    hide()
                }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false
            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    override fun hide() {
        TransitionManager.beginDelayedTransition(this)
        // Runs only if a countdown is active. Hiding mid-countdown marks it cancelled, so the next
        // show() keeps the manual group.
        autoNextDisposable?.apply {
            dispose()
            autoNextCancelled = true
            autoNextDisposable = null
        }
        super.hide()
        // The host is told after the base class has hidden the controls.
        showHideCallback?.invoke(false)
    }

    override fun show() {
        TransitionManager.beginDelayedTransition(this)
        // These steps run before super.show(), so the buttons, the chosen group and showTimeoutMs
        // are already current when the controls appear.
        updatePlayButton()
        updateFullscreenButton()
        updateNextPreviousButtons()
        startAutoNextCountdown()
        updateTimeout()
        super.show()

        showHideCallback?.invoke(true)
    }

    fun updateTimeout() {
        // With more than 3 s left, the controls auto-hide after 3 s. Otherwise showTimeoutMs is
        // -1, and a non-positive value keeps them on screen. For example, 2,000 ms left keeps the
        // controls, and the countdown, visible.
        if (mediaPlayerController.duration - mediaPlayerController.currentPosition > 3 * DateUtils.SECOND_IN_MILLIS) {
            showTimeoutMs = 3 * DateUtils.SECOND_IN_MILLIS.toInt()
        } else {
            showTimeoutMs = -1
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The icon is refreshed only when the orientation actually changes, not on other
        // configuration changes.
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenButton()
            lastOrientation = newConfig.orientation
        }
    }

    /**
     * Receives true after show() and false after hide().
     */
    var showHideCallback: ((Boolean) -> Unit)? = null


    /**
     * Playback contract the view depends on. Positions and durations are compared directly, so
     * both must use the same unit.
     */
    interface MediaPlayerController {
        val currentPosition: Long
        val duration: Long
        val nextItem: FeedItem?
        fun hasNext(): Boolean
        fun hasPrevious(): Boolean
        val isFullscreen: Boolean
        val isNavigable: Boolean
        fun playNext(method: UsageEvent.PlaybackStartMethodData)
        fun playPrevious(method: UsageEvent.PlaybackStartMethodData)
        fun enterFullscreen()
        fun exitFullscreen()
    }
}
