/*
 * Checks that dragging the section feed down past a threshold and releasing reloads the section,
 * using raw touch events on the RecyclerView. The pull-to-refresh page is the feed's first child,
 * and its arrow and label show whether the drag is past the threshold. An item is added to the
 * server's section JSON before the pull, so the reload shows up as that item at the end of the
 * feed.
 */
package flipboard.gui.section

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.stubs.ContentServer
import flipboard.testing.app
import flipboard.testing.idleUntil
import flipboard.testing.launch
import flipboard.testing.startServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PullToRefreshPageTest {
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        server = startServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun pullingPastTheThresholdAndReleasingReloadsTheSection() {
        val sectionId = "auth/flipboard/curator/topic/technology"
        val activity = launch(SectionActivity::class.java, SectionActivity.getIntent(app, sectionId, "test", null, null, null, false)).get()
        // The first child exists only once the feed has laid out its pull-to-refresh page.
        idleUntil { activity.findViewById<RecyclerView>(R.id.section_feed)?.getChildAt(0) != null }
        val feed = activity.findViewById<RecyclerView>(R.id.section_feed)
        val page = feed.getChildAt(0) as PullToRefreshPage
        // Threshold in pixels from resources; the moves below sit 10 or 20 px on either side of
        // it.
        val threshold = app.resources.getDimensionPixelSize(R.dimen.pull_to_refresh_threshold)
        // Every event uses x = 100, event time 0 and no meta state; y is the absolute position in
        // the feed.
        fun touch(action: Int, y: Int) = feed.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y.toFloat(), 0))
        server.findSection(sectionId).getAsJsonArray("items").add(JsonParser.parseString("""{"id": "tech-new"}"""))

        // Down at the top, then two moves past the threshold.
        touch(MotionEvent.ACTION_DOWN, 0)
        touch(MotionEvent.ACTION_MOVE, threshold + 10)
        // Past it twice: the arrow turns once.
        touch(MotionEvent.ACTION_MOVE, threshold + 20)
        // 400 ms lets the arrow's rotation run to its end at 180 degrees.
        shadowMainLooper().idleFor(Duration.ofMillis(400))
        assertEquals(180f, page.findViewById<View>(R.id.pull_to_refresh_arrow).rotation)
        assertEquals("Release to refresh", "${page.textView.text}")
        // Moving back under the threshold restores the pull label.
        touch(MotionEvent.ACTION_MOVE, threshold - 10)
        assertEquals("Flip down to refresh", "${page.textView.text}")
        // Releasing past the threshold starts the reload.
        touch(MotionEvent.ACTION_MOVE, threshold + 10)
        touch(MotionEvent.ACTION_UP, threshold + 10)
        // The reload is done once the item added to the server is last in the feed.
        idleUntil { activity.getFeedItems()!!.lastOrNull()?.id == "tech-new" }
        // The item the pull began on didn't open.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
