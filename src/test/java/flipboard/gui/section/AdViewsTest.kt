/*
 * Robolectric tests that open the technology section feed against a stub content server and check
 * how ad items show, where taps on them go and what tracking they send. setUp starts the server
 * and clears the shared verification events, and itemView launches the section and returns the
 * laid-out item at the top of the feed. The scroll, tap and layOut helpers drive the main looper.
 * Assertions read the server's requested paths through hits, and read the intent each tap started.
 * Display ads sit at item 4, and MRAID ads are at items 5 and 11; the MRAID ads are checked
 * through the shadowed WebView's loaded HTML and its JavaScript bridge object.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.VideoActivity
import flipboard.core.R
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.MraidAdView
import flipboard.model.Ad
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.stubs.ContentServer
import flipboard.testing.app
import flipboard.testing.idleUntil
import flipboard.testing.loadUser
import flipboard.testing.launch
import flipboard.testing.shownTexts
import flipboard.testing.startServer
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import verification.VerificationSession
import java.time.Duration

/**
 * The qualifiers fix the screen size that the tap x coordinates (100 left, 540 middle, 900 right)
 * are chosen against.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h480dp")
class AdViewsTest {
    /**
     * This is a new server for each test, stopped in tearDown; every test reads its hits list.
     */
    private lateinit var server: ContentServer
    /**
     * itemView sets this, so scrollTo, scrollAway and later holder lookups work only after
     * itemView has run.
     */
    private lateinit var feed: RecyclerView
    /**
     * This is read from resources on each access; asserted URLs are this base plus a relative
     * path, such as base + "ads/laptops/deals".
     */
    private val base get() = app.getString(R.string.content_server_url)
    private val tech = "auth/flipboard/curator/topic/technology"

    @Before
    fun setUp() {
        server = startServer()
        // The events list is shared and not owned by one test, so it is emptied here; the exact
        // start, impression, finish check would fail if it held events from an earlier test.
        VerificationSession.events.clear()
    }

    @After
    fun tearDown() = server.stop()

    /** The technology feed's view of the item at position, at the top of the feed. */
    private fun itemView(position: Int): View {
        loadUser()
        val activity = launch(SectionActivity::class.java, SectionActivity.getIntent(app, tech, "test", null, null, null, false)).get()
        // The feed view is polled for rather than read right after launch.
        idleUntil { activity.findViewById<View>(R.id.section_feed) != null }
        feed = activity.findViewById(R.id.section_feed)
        // The pull-to-refresh page comes before the first item.
        scrollTo(position + 1)
        // Position 4 becomes adapter position 5 because of the refresh page; the !! fails the test
        // if that holder is not laid out.
        return feed.findViewHolderForAdapterPosition(position + 1)!!.itemView
    }

    private fun scrollTo(position: Int) {
        feed.scrollToPosition(position)
        // Scrolling only requests a layout, and idling the main looper lets it run so the holders
        // for the new position exist.
        layOut()
    }

    private fun scrollAway() {
        // This scrolls a fixed 2000 pixels, which in these tests is enough to move the checked
        // item out of view and end its showing.
        feed.scrollBy(0, 2000)
        layOut()
    }

    /**
     * Advances the paused main looper by 100 ms so that posted layout and scroll work runs.
     */
    private fun layOut() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * The prefix match also counts hits that carry a query string, so a hit such as
     * "/track/viewed/laptops?...&impressions=1" counts for "/track/viewed/laptops".
     */
    private fun hits(path: String) = server.hits.filter { it.startsWith(path) }

    private fun tap(view: View, x: Float) {
        // A down at time 0 and an up at time 10 at the same point make a tap, and y is always 100;
        // the 500 ms idle lets the click handlers, the activity starts and the request posts run.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 100f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /**
     * Each call takes the next started intent off the activity's queue, so two calls in a row see
     * two different launches.
     */
    private fun started(view: View) = shadowOf(view.context as Activity).nextStartedActivity

    @Test
    fun displayAdShowsItsFittingAssetAndHotSpotsActAndTrack() {
        val view = itemView(4) as AdItemView
        // The bitmap must be set before any tap, so this waits for it.
        idleUntil { view.findViewById<ImageView>(R.id.image).drawable is BitmapDrawable }
        // Only the asset that fits this wide screen is fetched, and it is fetched exactly once.
        assertEquals(1, hits("/media/ad-wide.png").size)
        assertEquals(listOf("Shop now", "Watch video"), shownTexts(view))
        tap(view, 100f)
        // The left tap opens the deals link as intent data.
        assertEquals("${base}ads/laptops/deals", started(view).dataString)
        tap(view, 900f)
        // The right tap passes the video URL in the extra_video_url extra instead.
        assertEquals("${base}media/laptops.mp4", started(view).getStringExtra("extra_video_url"))
        scrollAway()
        // The viewed and expand hits come only after the ad has left view, so the scroll away must
        // come before this wait.
        idleUntil { hits("/track/viewed/laptops").isNotEmpty() && hits("/track/expand/laptops").isNotEmpty() }
        assertEquals(1, hits("/track/click/laptops-deals").size)
        // One showing with one impression ends its viewed hit with the count "&impressions=1".
        assertTrue(hits("/track/viewed/laptops").single().endsWith("&impressions=1"))
        assertEquals(listOf("start", "impression", "finish"), VerificationSession.events)
    }

    @Test
    fun adViewBoundAgainToAnAdWithoutAssetsKeepsNoHotSpotOfTheLastOne() {
        val view = itemView(4) as AdItemView
        idleUntil { view.findViewById<ImageView>(R.id.image).drawable is BitmapDrawable }
        // The same view is rebound to an ad whose asset list is empty.
        view.bindAd(FlipboardManager.instance.user.getSectionById(tech), AdManager.AdHolder(Ad().apply { assets = emptyList() }))
        // Laying the view out again at a height one pixel smaller makes it redo its layout after
        // the rebind, before the tap.
        view.layout(0, 0, view.width, view.height - 1)
        layOut()
        tap(view, 100f)
        // The spot where the deals link used to be must no longer open a link.
        assertFalse(started(view).action == Intent.ACTION_VIEW)
    }

    @Test
    fun adVideoHotSpotPlaysItsUrlOnTheVideoScreen() {
        val view = itemView(4)
        idleUntil { view.findViewById<ImageView>(R.id.image).drawable is BitmapDrawable }
        tap(view, 900f)
        val players = mutableListOf<ShadowMediaPlayer>()
        // The listeners are set after the tap but before the video screen launches, so the player
        // it creates is captured.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Every data source gets an 8000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(8000, 0) }
        assertFalse(launch(VideoActivity::class.java, started(view)).get().isFinishing)
        assertEquals(DataSource.toDataSource("${base}media/laptops.mp4"), players.last().dataSource)
    }

    @Test
    fun tapsOutsideHotSpotsOpenTheAdItemAndAShowingWithoutImpressionSendsNoCount() {
        val view = itemView(4)
        // x = 540 lies between the two hot spots, so the tap opens the item rather than a link.
        tap(view, 540f)
        assertFalse(started(view).action == Intent.ACTION_VIEW)
        scrollAway()
        // This makes two showings: away, back to adapter position 4, and away again, and each one
        // ending sends one viewed hit.
        scrollTo(4)
        scrollAway()
        idleUntil { hits("/track/viewed/laptops").size == 2 }
        // Both showings together send exactly one impression.
        assertEquals(1, hits("/track/impression/laptops").size)
        // The hits race each other: one of the two showings had the impression.
        assertEquals(1, hits("/track/viewed/laptops").count { it.contains("impressions") })
    }

    /**
     * This is the shadow of the WebView inside the MRAID container, which exposes the HTML loaded
     * with a base URL and the JavaScript interfaces registered on it.
     */
    private fun bridge(view: View) = shadowOf(view.findViewById<MraidView>(R.id.mraid_container).webView)

    @Test
    fun mraidAdLoadsItsHtmlAndNativeCallsSendClickTrackingFirst() {
        val view = itemView(5) as MraidAdView
        // The ad's HTML must hold the script call that opens its link.
        assertTrue(bridge(view).lastLoadDataWithBaseURL.data.contains("mraid.open('${base}ads/interactive')"))
        (bridge(view).getJavascriptInterface("mraidBridge") as MraidView.Bridge).open("${base}ads/interactive")
        // Bridge calls post their work, so the looper must idle before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("${base}ads/interactive", started(view).dataString)
        idleUntil { hits("/track/click/interactive").size == 1 }
    }

    @Test
    fun twoMraidAdsInOneFeedEachLoadTheirOwnHtmlAndSendTheirOwnImpression() {
        assertTrue(bridge(itemView(5)).lastLoadDataWithBaseURL.data.contains("${base}ads/interactive"))
        // Three 2000-pixel scrolls bring the second MRAID ad at adapter position 11 into view; the
        // !! below fails if it is not laid out.
        repeat(3) { scrollAway() }
        assertTrue(bridge(feed.findViewHolderForAdapterPosition(11)!!.itemView).lastLoadDataWithBaseURL.data.contains("${base}ads/quiz"))
        idleUntil { hits("/track/impression/interactive").size == 1 && hits("/track/impression/quiz").size == 1 }
    }

    @Test
    fun expandAndCollapseSendMetricsAndBackCollapsesOnceWhileImpressionIsLoggedOnce() {
        val view = itemView(5)
        val activity = view.context as FlipboardActivity
        (bridge(view).getJavascriptInterface("mraidBridge") as MraidView.Bridge).expand()
        shadowOf(Looper.getMainLooper()).idle()
        // The first back press collapses the expanded ad, so the activity stays open.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        // Only the second back press finishes the activity, which shows that the collapse happened
        // once.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        scrollAway()
        // This second showing must not add a second impression or a second impression metric.
        scrollTo(5)
        idleUntil { hits("/track/expand/interactive").size == 1 && hits("/track/collapse/interactive").size == 1 }
        assertEquals(1, hits("/track/impression/interactive").size)
        assertEquals(1, hits("/track/metric/impression/interactive").size)
    }
}
