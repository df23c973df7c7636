/*
 * Renders items of the technology feed, and item views built by hand, in Robolectric against a
 * stub server, and checks what they show and what their taps do. itemView launches the section,
 * scrolls and lays out the feed, and returns the bound view at an item position. The action bar is
 * a Compose view, so barNodes, barTexts and tap read and click it through its semantics tree
 * rather than Android views. frames advances the main looper so queued work such as image loads
 * and recomposition runs. Tests that need another user or section state edit the server JSON
 * before calling itemView.
 */
package flipboard.gui.section

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.ItemActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.model.FeedItem
import flipboard.model.toValidItem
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import util.SectionLinkSpan
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ItemViewsTest {
    private lateinit var server: ContentServer
    private val tech = "auth/flipboard/curator/topic/technology"

    @Before
    fun setUp() {
        server = startServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Advances the paused main looper by 100 ms of fake time, running tasks posted or due within
     * that window.
     */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Exact 1080 width and the given height; views here are laid out only when asked.
     */
    private fun layOut(view: View, height: Int) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, height)
    }

    /** The technology feed's view of the item at position, shown. */
    private fun itemView(position: Int): View {
        // The user must be loaded before the section activity launches.
        loadUser()
        val activity = launch(SectionActivity::class.java, SectionActivity.getIntent(app, tech, "test", null, null, null, false)).get()
        idleUntil { activity.findViewById<View>(R.id.section_feed) != null }
        val feed = activity.findViewById<RecyclerView>(R.id.section_feed)
        // The pull-to-refresh page comes before the first item.
        feed.scrollToPosition(position + 1)
        layOut(feed, 1920)
        frames()
        return feed.findViewHolderForAdapterPosition(position + 1)!!.itemView
    }

    private fun barNodes(view: View): List<SemanticsNode> {
        // The bar's first child is its Compose root; merged semantics put each button's label and
        // count on one node.
        val bar = view.findViewById<CoreActionsBar>(R.id.item_action_bar_core_actions_bar)
        return (bar.getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    /**
     * Flattens every Text value in the bar, giving entries such as "Like 1" where the label and
     * count are joined.
     */
    private fun barTexts(view: View) = barNodes(view).flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }

    /**
     * Clicks the first node whose text starts with the label, so "Like" matches "Like 1" or "Like
     * 2"; throws if no node matches.
     */
    private fun tap(view: View, label: String) {
        barNodes(view).first { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text.startsWith(label) } }
                .config[SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * Resource id the overlay's drawable was made from, which tells the play icon from the pause
     * icon.
     */
    private fun overlayRes(view: AudioView) = shadowOf(view.playOverlay.drawable).createdFromResId

    @Test
    fun imageItemShowsTitleImageTagsAndCounts() {
        val view = itemView(1) as ImageItemViewPhone
        // Both images must be decoded bitmaps, then one more frame lets layout reflect them before
        // texts are read.
        idleUntil { view.findViewById<ImageView>(R.id.image).drawable is BitmapDrawable }
        idleUntil { view.findViewById<ImageView>(R.id.item_image_phone_service_icon).drawable is BitmapDrawable }
        frames()
        assertEquals(listOf("Pinned", "Hardware", "Server room at night · Ada · photos.example.com", "Ada"), shownTexts(view))
        assertTrue(server.hits.any { it.endsWith("/media/server-room.png") })
        // The counts come from the item's commentary on the server.
        assertEquals(listOf("Like 1", "Comment 4", "Share 2", "Flip"), barTexts(view))
        // The author links to their profile; a tap on the image opens the item.
        val attribution = view.findViewById<TextView>(R.id.item_image_phone_attribution_text).text as Spanned
        // The attribution must hold exactly one section link; clicking it starts the author's
        // profile section.
        attribution.getSpans(0, attribution.length, SectionLinkSpan::class.java).single().onClick(view)
        val activity = shadowOf(view.context as Activity)
        assertEquals("flipboard/user/1", activity.nextStartedActivity.getStringExtra("extra_section_id"))
        view.findViewById<View>(R.id.image).performClick()
        assertEquals("tech-2", activity.nextStartedActivity.getStringExtra("extra_current_item"))
    }

    @Test
    fun likeAndUnlikeChangeTheCountOnTheServerAndInTheBar() {
        val view = itemView(1)
        // Live server array: liking adds an entry and unliking removes one, and the bar count
        // follows.
        val likes = server.findItem("tech-2").getAsJsonObject("commentary").getAsJsonArray("likes")
        tap(view, "Like")
        // frames runs inside each poll so the Compose bar recomposes with the new count.
        idleUntil { frames(); barTexts(view).contains("Like 2") }
        assertEquals(listOf("2", "1"), likes.map { it.asString })
        tap(view, "Like")
        idleUntil { frames(); barTexts(view).contains("Like 1") }
        assertEquals(listOf("2"), likes.map { it.asString })
    }

    @Test
    fun flipOffersTheMagazinesTheUserCanEditAndAddsTheItemThere() {
        val view = itemView(1)
        tap(view, "Flip")
        // Flip shows a list of the magazines the user can edit; this user has exactly one.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("Famous Bugs"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        list.performItemClick(null, 0, 0)
        val shares = view.findViewById<CoreActionsBar>(R.id.item_action_bar_core_actions_bar).coreActionStates.shareState
        // The share count goes from 2 to 3 once the item is flipped into the magazine.
        idleUntil { shares.count == 3 }
        val magazine = server.findSection("flipboard/mag/grace-bugs").getAsJsonArray("items")
        // The flipped item is appended as the magazine's last item.
        assertEquals("tech-2", magazine.last().asJsonObject.get("id").asString)
    }

    @Test
    fun commentOpensTheItemScreenOnItsComments() {
        val view = itemView(1)
        tap(view, "Comment")
        // The Comment tap starts the item screen; the test launches that screen from the recorded
        // intent.
        val screen = launch(ItemActivity::class.java, shadowOf(view.context as Activity).nextStartedActivity).get()
        assertTrue(screen.findViewById<AttributionServiceInfo>(R.id.item_attribution).socialCard)
        assertEquals(listOf("Ada Lovelace flipped this into Space Exploration"), shownTexts(screen.findViewById(R.id.item_comments)))
    }

    @Test
    fun audioOverlayPlaysAndPausesAndEveryOverlayFollows() {
        // Registers the audio URL with ShadowMediaPlayer, with a length of 1000 ms and no
        // preparation delay, so playback can start here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.content_server_url) + "media/week.wav"), ShadowMediaPlayer.MediaInfo(1000, 0))
        val view = itemView(2) as AudioView
        assertTrue(shownTexts(view).containsAll(listOf("The week in code", "01:35", "soundcloud.com")))
        idleUntil { view.background is BitmapDrawable }
        val content = (view.context as Activity).findViewById<ViewGroup>(android.R.id.content)
        // A second AudioView for another item, on the same screen, checks that other overlays
        // follow playback; its zero duration hides the duration label.
        val other = LayoutInflater.from(view.context).inflate(R.layout.item_audio, content, false) as AudioView
        other.setFullBleed(true, false)
        other.bind(null, FlipboardManager.instance.user.getSectionById(tech), FeedItem().apply { id = "other"; type = "audio"; duration = 0 })
        content.addView(other)
        assertEquals(View.GONE, other.findViewById<View>(R.id.item_duration).visibility)

        // Playing the first view switches its overlay to pause while the other view keeps the play
        // icon.
        view.playOverlay.performClick()
        idleUntil { overlayRes(view) == R.drawable.audio_pause_button_inverted }
        assertEquals(R.drawable.audio_play_button_inverted, overlayRes(other))
        // A second click pauses: the overlay returns to play and the playback controller no longer
        // reports the item as playing.
        view.playOverlay.performClick()
        assertEquals(R.drawable.audio_play_button_inverted, overlayRes(view))
        assertFalse(FlipboardManager.instance.playbackController.isPlaying(view.item.toValidItem()!!))
    }

    @Test
    fun restrictedSectionsHideLikeAndShareCounts() {
        // Marking the section restricted before load hides the like and share counts; the comment
        // count still shows.
        server.findSection(tech).addProperty("restricted", true)
        assertEquals(listOf("Like", "Comment 4", "Share", "Flip"), barTexts(itemView(1)))
    }

    @Test
    fun readOnlyUsersCantLike() {
        // A read-only user gets a Like node marked Disabled in semantics.
        server.findUser("1").addProperty("readOnly", true)
        val like = barNodes(itemView(1)).first { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { text -> text.text.startsWith("Like") } }
        assertTrue(like.config.contains(SemanticsProperties.Disabled))
    }

    @Test
    fun captionShowsForTallItemsOnly() {
        loadUser()
        val activity = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.getIntent(app, "local/saved", "test", null, null, null, false)).setup().get()
        // The bar is built directly with an empty attribute set, bound to an item in the saved
        // section, and set as the content.
        val bar = ItemActionBar(activity, Robolectric.buildAttributeSet().build())
        val item = FeedItem().apply { id = "c"; type = "post"; service = "flipboard"; authorDisplayName = "Ada"; text = "Notes on the engine" }
        bar.bind(FlipboardManager.instance.user.getSectionById("local/saved"), item, bar)
        activity.setContentView(bar)
        val caption = bar.findViewById<View>(R.id.item_action_bar_caption)
        // Measure alone decides: with up to 1000 px the caption shows and the comment box
        // decoration is on; with up to 200 px both are off.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST))
        assertEquals(View.VISIBLE, caption.visibility)
        assertTrue(bar.showCommentBoxDecoration)
        bar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST))
        assertEquals(View.GONE, caption.visibility)
        assertFalse(bar.showCommentBoxDecoration)
    }
}
