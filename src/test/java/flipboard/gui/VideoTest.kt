/*
 * Plays feed videos from the making and storyboards sections through VideoActivity,
 * FLFlippableVideoView and the inline, TV and storyboard controls. setUp gives every
 * ShadowMediaPlayer an 8 s length, which tests may override before opening a video. It records
 * each player created in players, so the latest one's data source and listeners can be reached. It
 * also routes RxJava's computation scheduler to clock, so two clocks move the tests along: idle
 * advances the main looper, and clock.advanceTimeBy fires Rx timers such as progress updates and
 * the up-next countdown. Every test starts with the making section open and its feed built.
 */
package flipboard.gui

import android.media.MediaPlayer
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.SectionActivity
import flipboard.activities.VideoActivity
import flipboard.core.R
import flipboard.gui.section.item.StoryboardVideoView
import flipboard.service.FlipboardManager
import flipboard.stubs.ContentServer
import flipboard.testing.app
import flipboard.testing.idleUntil
import flipboard.testing.loadUser
import flipboard.testing.launch
import flipboard.testing.shownTexts
import flipboard.testing.startServer
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

/**
 * In this section's feed, "Soldering basics" is followed by "Building a keyboard".
 */
private const val MAKING = "auth/flipboard/curator/topic/making"

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private lateinit var server: ContentServer
    private lateinit var section: SectionActivity
    private lateinit var video: VideoActivity
    private val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
    private val clock = TestScheduler()

    @Before
    fun setUp() {
        server = startServer()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // 8000 ms long with no preparation delay, so prepare finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(8000, 0) }
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
        loadUser()
        section = launch(SectionActivity::class.java, SectionActivity.getIntent(app, MAKING, "test", null, null, null, false)).get()
        idleUntil { section.findViewById<View>(R.id.section_feed) != null }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        server.stop()
    }

    /**
     * Runs main-looper tasks due within the next ms milliseconds, moving the looper clock forward
     * by that much.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun feedRow(title: String): View {
        val feed = section.findViewById<RecyclerView>(R.id.section_feed)
        // A 4000 px tall layout attaches enough rows to find the first row whose shown texts
        // contain the title.
        feed.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        feed.layout(0, 0, 1080, 4000)
        return (0 until feed.childCount).map { feed.getChildAt(it) }.first { title in shownTexts(it) }
    }

    /** Taps the video in the feed and opens the screen it starts. */
    private fun openVideo(title: String): FLFlippableVideoView {
        feedRow(title).performClick()
        // Tapping the row only records the started intent, so the test launches VideoActivity with
        // it itself.
        video = launch(VideoActivity::class.java, shadowOf(section).nextStartedActivity).get()
        idle()
        return v(R.id.video_player)
    }

    /**
     * Compares the newest player's data source with the file's URL on the content server, so it
     * checks the most recently opened file.
     */
    private fun assertPlays(file: String) = assertEquals(DataSource.toDataSource(app.getString(R.string.content_server_url) + "media/" + file), players.last().second.dataSource)

    private fun <V : View> v(id: Int): V = video.findViewById(id)

    /** Opens the storyboards section and returns the video tile of its package. */
    private fun openStoryboardTile(): StoryboardVideoView {
        section = launch(SectionActivity::class.java, SectionActivity.getIntent(app, "auth/flipboard/curator/topic/storyboards", "test", null, null, null, false)).get()
        idleUntil { section.findViewById<View>(R.id.section_feed) != null }
        // The package row's tiles list binds its children on the next idle; its first child is the
        // video tile.
        return (feedRow("Storyboard: soldering").findViewById<RecyclerView>(R.id.package_tiles).also { idle() }).getChildAt(0) as StoryboardVideoView
    }

    /**
     * Reports 100 percent buffered through the player's own listener, read from MediaPlayer's
     * private field.
     */
    private fun bufferAll() = ReflectionHelpers.getField<MediaPlayer.OnBufferingUpdateListener>(players.last().first, "mOnBufferingUpdateListener").onBufferingUpdate(players.last().first, 100)

    @Test
    fun videoItemShowsItsTitlePublisherAndDurationAndOpensTheVideoScreen() {
        // Row texts in order: the duration as mm:ss, the title, then the publisher and service
        // joined by " · ".
        assertEquals(listOf("00:08", "Soldering basics", "Maker Channel · youtube"), shownTexts(feedRow("Soldering basics")))
        assertTrue(openVideo("Soldering basics").isPlaying())
        assertPlays("soldering.mp4")
    }

    @Test
    fun inlineControlsPlayPauseSeekAndCountDownToTheNextVideo() {
        val player = openVideo("Soldering basics")
        // The first tap shows the inline controls; play then toggles playback to paused.
        player.performClick()
        v<View>(R.id.media_controller_play).performClick()
        assertFalse(player.isPlaying())
        val seekBar = v<SeekBar>(R.id.media_controller_seek_bar)
        // The seek bar runs 0..1000, so 500 on an 8000 ms video seeks to 4000 ms.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 500, true)
        idle()
        assertEquals(4000, player.currentPosition)
        v<View>(R.id.media_controller_play).performClick()
        bufferAll()
        // 2 s of playback from 4000 ms reaches 6000 ms, which is 750 of 1000 after one 100 ms
        // progress tick; full buffering makes the secondary progress 1000.
        idle(2000)
        clock.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        idle()
        assertEquals(750f, seekBar.progress.toFloat(), 10f)
        assertEquals(1000, seekBar.secondaryProgress)
        idle(2000)
        // 2 s more reaches the 8000 ms end, where the up-next countdown starts at 3 with the next
        // title.
        assertEquals("Up next in 3", v<TextView>(R.id.media_controller_auto_next_countdown).text)
        assertEquals("Building a keyboard", v<TextView>(R.id.media_controller_auto_next_video_title).text)
        // Shown again at the end, the controls still move on by one video.
        (player.getChildAt(1) as MediaControllerView).show()
        // Three seconds on clock run the countdown out and the next file plays.
        clock.advanceTimeBy(3, TimeUnit.SECONDS)
        idle()
        assertPlays("keyboard.mp4")
    }

    @Test
    @Config(qualifiers = "television")
    fun tvControlsPlayPauseSeekAndCountDownToTheNextVideo() {
        val player = openVideo("Soldering basics")
        val controls = v<TvPlayerControlView>(R.id.video_tv_controls)
        controls.show()
        // Shown while playing from the start, the TV controls hide after 3000 ms; shown again
        // after the seek to 6000 ms they report -1.
        assertEquals(3000, controls.showTimeoutMs)
        controls.findViewById<View>(R.id.exo_pause).performClick()
        assertFalse(player.isPlaying())
        controls.player!!.seekTo(6000)
        idle()
        controls.findViewById<View>(R.id.exo_play).performClick()
        assertTrue(player.isPlaying())
        controls.show()
        assertEquals(-1, controls.showTimeoutMs)
        idle(2000)
        controls.show()
        // After the remaining 2 s the video has ended and the controls name the next video.
        assertEquals("Building a keyboard", controls.findViewById<TextView>(R.id.tv_player_control_auto_next_video_title).text)
        clock.advanceTimeBy(3, TimeUnit.SECONDS)
        idle()
        assertPlays("keyboard.mp4")
        // The auto-next is reported as a usage event with method auto_next_countdown and the next
        // item's id as target, sent asynchronously.
        idleUntil { server.usage.any { it["method"]?.asString == "auto_next_countdown" && it["target_id"].asString == "make-2" } }
    }

    @Test
    @Config(qualifiers = "television")
    fun tvTimeBarSeeksThePlayer() {
        val player = openVideo("Soldering basics")
        val controls = v<TvPlayerControlView>(R.id.video_tv_controls)
        controls.show()
        val bar = controls.findViewById<View>(R.id.exo_progress)
        // DPAD right moves the time bar and center confirms; at least 400 ms is 5% of the 8000 ms
        // length.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        idle()
        assertTrue(player.currentPosition >= 400)
    }

    @Test
    fun inlineControlsNavigateHideAfterThreeSecondsAndKeepACancelledCountdownOff() {
        val player = openVideo("Building a keyboard")
        val controls = player.getChildAt(1) as MediaControllerView
        // Tapped twice while fading in, then hidden: no progress timer is left ticking.
        bufferAll()
        player.performClick()
        player.performClick()
        idle(3400)
        // 3400 ms of looper time hide the controls; a further 100 ms on clock would have moved
        // progress off 0 if a progress timer were still running.
        assertFalse(controls.isShowing)
        clock.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        idle()
        assertEquals(0, v<SeekBar>(R.id.media_controller_seek_bar).progress)
        player.performClick()
        // Next moves on one video; there next is dimmed to 0.4 and not clickable, so it is the
        // last one, and previous goes back to keyboard.mp4.
        v<View>(R.id.media_controller_next).performClick()
        player.performClick()
        assertEquals(0.4f, v<View>(R.id.media_controller_next).alpha)
        assertFalse(v<View>(R.id.media_controller_next).isClickable)
        v<View>(R.id.media_controller_previous).performClick()
        assertPlays("keyboard.mp4")
        // 8500 ms passes the 8000 ms end, so the controls show with the countdown; after it is
        // cancelled and 5 s pass on clock, the manual next group shows and the same file stays
        // loaded.
        idle(8500)
        assertTrue(controls.isShowing)
        v<View>(R.id.media_controller_auto_next_cancel_button).performClick()
        clock.advanceTimeBy(5, TimeUnit.SECONDS)
        idle()
        assertEquals(View.VISIBLE, v<View>(R.id.media_controller_manual_next_group).visibility)
        assertPlays("keyboard.mp4")
    }

    @Test
    fun seekBarFollowsVideosPastHalfAnHour() {
        // A 3,000,000 ms video: 900 of 1000 seeks to 2,700,000 ms, and 2,700,000 × 1000 exceeds
        // Int.MAX_VALUE, so mapping the position back to 900 must not overflow an Int.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000_000, 0) }
        val player = openVideo("Soldering basics")
        val seekBar = v<SeekBar>(R.id.media_controller_seek_bar)
        player.performClick()
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 900, true)
        idle()
        assertEquals(2_700_000f, player.currentPosition.toFloat(), 1000f)
        bufferAll()
        clock.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        idle()
        assertEquals(900, seekBar.progress)
    }

    @Test
    fun storyboardVideoPlaysOnTapShowsTheSpinnerAndReportsItsMetrics() {
        // With auto play off, the tile shows its play button and waits for a tap.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("auto_play_video", false).apply()
        // The storyboard package's carousel shows the video in its tile.
        val view = openStoryboardTile()
        assertEquals(View.VISIBLE, view.playButton.visibility)
        view.playButton.performClick()
        assertEquals(View.VISIBLE, view.progressBar.visibility)
        // The spinner shows while the video starts; after 9000 ms of looper time it is gone.
        idle(9000)
        assertEquals(View.GONE, view.progressBar.visibility)
        view.setCarouselPageActive(false)
        view.findViewById<View>(R.id.storyboard_video_frame).performClick()
        // The expected values fit 9 s played on an 8 s video, a second loop and 9 watched seconds,
        // plus the VAST start and midpoint beacons and the click on the frame.
        val hits = listOf("/track/vast/start", "/track/vast/midpoint", "/track/loops/chip-video?value=2", "/track/watched/chip-video?value=9", "/track/click/chip-video")
        // On failure, the message lists every hit the server received.
        idleUntil(failure = { "sent: ${server.hits}" }) { server.hits.containsAll(hits) }
    }

    @Test
    fun storyboardSpinnerShowsWhileTheVideoFirstPrepares() {
        // A 1000 ms preparation delay keeps the player preparing, so the spinner shows and the
        // play button stays hidden until 1000 ms of looper time pass and playback begins.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(8000, 1000) }
        val view = openStoryboardTile()
        assertEquals(View.VISIBLE, view.progressBar.visibility)
        assertEquals(View.GONE, view.playButton.visibility)
        idle(1000)
        assertEquals(View.GONE, view.progressBar.visibility)
        assertTrue(view.findViewById<FLFlippableVideoView>(R.id.storyboard_video_view).isPlaying())
    }
}
