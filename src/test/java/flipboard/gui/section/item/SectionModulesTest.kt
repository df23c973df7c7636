/*
 * Renders the technology feed's module items and module views built by hand in Robolectric against
 * a stub server. It checks their text, the follow and usage calls they send, and which section
 * each tap opens. The modules are a section link, a discovery carousel, a magazine carousel and
 * package tiles. itemView scrolls the feed so the item sits at the top and stores the activity,
 * which opened and later checks read. Commentary tiles are Compose views: settle forces layout,
 * and nodes and text read their semantics and laid-out text.
 */
package flipboard.gui.section.item

import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLayoutResult
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.SectionActivity
import flipboard.core.R
import com.flipboard.data.models.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class SectionModulesTest {
    private lateinit var server: ContentServer
    private lateinit var activity: SectionActivity
    private val tech = "auth/flipboard/curator/topic/technology"
    /**
     * A getter, so each use looks the section up on the current user.
     */
    private val section get() = FlipboardManager.instance.user.getSectionById(tech)

    @Before
    fun setUp() {
        server = startServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Idles the main looper by 100 ms of fake time.
     */
    private fun frames() = ShadowLooper.idleMainLooper(100, MILLISECONDS)

    /** The technology feed's view of the item at position, shown. */
    private fun itemView(position: Int): View {
        loadUser()
        activity = launch(SectionActivity::class.java, SectionActivity.getIntent(app, tech, "test", null, null, null, false)).get()
        idleUntil { activity.findViewById<View>(R.id.section_feed) != null }
        val feed = activity.findViewById<RecyclerView>(R.id.section_feed)
        // The pull-to-refresh page comes before the first item.
        (feed.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).scrollToPositionWithOffset(position + 1, 0)
        frames()
        frames()
        return feed.findViewHolderForAdapterPosition(position + 1)!!.itemView
    }

    /**
     * Section id extra of the next started activity; throws if none was started.
     */
    private fun opened() = shadowOf(activity).nextStartedActivity.getStringExtra("extra_section_id")

    /**
     * Substring match on a field's JSON text, so string and number fields both match, e.g.
     * position 8 matches "8".
     */
    private fun used(key: String, value: String) = server.usage.any { it.get(key)?.toString()?.contains(value) == true }

    @Test
    fun sectionLinkFollowsAndUnfollowsOnTheServerAndOpensItsSection() {
        val view = itemView(6)
        val button = view.findViewById<View>(R.id.follow_button)
        // The section link shows title, author, description and "Following".
        assertEquals(listOf("Space Exploration", "By Ada Lovelace", "Rockets and stars", "Following"), shownTexts(view).take(4))
        val sections = server.findUser("1").getAsJsonArray("sections")
        // The first click unfollows: one follow call is recorded and the magazine leaves the
        // user's sections.
        button.performClick()
        idleUntil { server.follows.size == 1 }
        assertFalse(sections.toString().contains("ada-space"))
        button.performClick()
        // The second click follows again, which also hits the follow tracking endpoint and puts
        // the magazine back.
        idleUntil { server.follows.size == 2 && server.hits.any { it.endsWith("/track/follow/ada-space") } }
        assertTrue(sections.toString().contains("ada-space"))
        idleUntil { used("section_id", tech) }
        // A tap on the card opens the linked magazine.
        view.performClick()
        assertEquals("flipboard/mag/ada-space", opened())
    }

    @Test
    fun discoveryCarouselReportsItsVisibleTilesAndStartsAutoplay() {
        val view = itemView(7)
        assertTrue(shownTexts(view).containsAll(listOf("Topics to follow", "Picked for you", "Hardware", "Science")))
        // The first layout shows two of four tiles.
        idleUntil { used("display_style", "discovery_module_carousel") }
        // item_ids lists only the first two tiles, in order, compared as JSON array text.
        assertEquals("[\"auth/flipboard/curator/topic/hardware\",\"auth/flipboard/curator/topic/science\"]",
                server.usage.first { it.has("item_ids") && it["display_style"].asString == "discovery_module_carousel" }.get("item_ids").toString())
        assertTrue(activity.isAutoPlaying)
        // Child 1 is the second tile, which opens the science topic.
        view.findViewById<RecyclerView>(R.id.discovery_module_recycler_view).getChildAt(1).performClick()
        assertEquals("auth/flipboard/curator/topic/science", opened())
    }

    @Test
    fun magazineCardOpensItsMagazine() {
        val view = itemView(8)
        assertTrue(shownTexts(view).containsAll(listOf("Magazines for you", "Famous Bugs", "Grace Hopper")))
        // The carousel's usage event carries its feed position, 8.
        idleUntil { used("display_style", "recommended_topic_magazines") && used("position", "8") }
        view.findViewById<RecyclerView>(R.id.magazine_carousel_list).getChildAt(0).performClick()
        assertEquals("flipboard/mag/grace-bugs", opened())
    }

    @Test
    fun packageTileCommentaryOpensMentionsSectionsAndTheItem() {
        val row = itemView(9).findViewById<RecyclerView>(R.id.package_tiles)
        val tile = row.getChildAt(0) as CommentaryView
        // The text must be laid out before it can be read.
        settle(tile)
        val text = text(tile).text
        fun tap(name: String) {
            // The name must occur in the text, and its first character must fall inside exactly
            // one link, whose listener is called directly.
            val start = text.text.indexOf(name)
            val link = text.getLinkAnnotations(start, start + 1).single().item as LinkAnnotation.Clickable
            link.linkInteractionListener!!.onClick(link)
        }
        tap("Grace Hopper")
        assertEquals("flipboard/user/2", opened())
        tap("Hardware")
        assertEquals("auth/flipboard/curator/topic/hardware", opened())
        tap("Space Exploration")
        assertEquals("flipboard/mag/ada-space", opened())
        // The first clickable node is the tile itself: it opens item tech-1 and logs a usage event
        // with the commentary id.
        nodes(tile).first { it.config.contains(SemanticsActions.OnClick) }.config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals("tech-1", shadowOf(activity).nextStartedActivity.getStringExtra("extra_current_item"))
        idleUntil { used("target_id", "c-1") }
    }

    @Test
    fun readOnlyUsersGetNoFollowButtonAndThePinnedTagFollowsTheSection() {
        server.findUser("1").addProperty("readOnly", true)
        val view = itemView(6)
        // A read-only user gets neither the follow button nor the pinned tag.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.follow_button, R.id.section_link_pinned_tag).map { view.findViewById<View>(it).visibility })
        // Pinning the item and posting LoadFinished on the section's event bus shows the pinned
        // tag on the bound view without a rebind.
        section.findItemById("tech-7").pinned = true
        section.eventBus.post(Section.Event.LoadFinished(section))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.section_link_pinned_tag).visibility)
    }

    @Test
    fun gridBindsFourTilesInOrderAndTheOtherTemplateHasTallTiles() {
        // Called only to get a launched activity with the user and section loaded.
        itemView(0)
        // Five tiles are given, and the grid binds only the first four, in order.
        val module = FeedItem().apply { items = (1..5).map { n -> FeedItem().apply { id = "t$n"; title = "Tile $n" } } }
        val grid = DiscoveryModuleHolder(activity, null, null, null, ModuleLayout.GRID)
        grid.bind(null, section, module)
        assertEquals((1..4).map { "Tile $it" }, shownTexts(grid.view).filter { it.startsWith("Tile") })
        val tall = DiscoveryModuleHolder(activity, null, null, null, ModuleLayout.CAROUSEL)
        tall.bind(null, section, module)
        // The carousel creates its tiles only once attached and given a frame.
        activity.setContentView(tall.view)
        frames()
        assertTrue(tall.view.findViewById<RecyclerView>(R.id.discovery_module_recycler_view).getChildAt(0) is TallDiscoveryCarouselItem)
    }

    /** Compose lays out on draw, which doesn't run here: each shrink step is laid out on request. */
    private fun settle(view: CommentaryView) = repeat(3) {
        // Child 0 is the Compose host; three passes allow several shrink steps in a row.
        view.getChildAt(0).requestLayout()
        frames()
    }

    /**
     * Unmerged, so the text node and the clickable node stay separate.
     */
    private fun nodes(view: CommentaryView) = (view.getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)

    /** The commentary's laid-out text (below the title, if any). */
    private fun text(view: CommentaryView) = mutableListOf<TextLayoutResult>().also { results ->
        nodes(view).last { it.config.contains(SemanticsActions.GetTextLayoutResult) }.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
    }.single().layoutInput

    @Test
    fun commentaryShrinksToFitAndFollowsTheItemWhileAttached() {
        itemView(0)
        val view = CommentaryView(activity)
        // A 160 by 160 px box limits the text, so longer commentary must shrink.
        activity.setContentView(view, android.view.ViewGroup.LayoutParams(160, 160))
        val item = FeedItem().apply { id = "tile" }
        view.bind(null, section, item)
        // Replaces the item's commentary with a single entry; the bound view follows these updates
        // while attached.
        fun comment(id: String, text: String) = item.updateCommentary(FeedItem.Commentary().apply { entries = listOf(Commentary(id, "comment", "1", text, null, null)) })
        comment("a", "Short")
        settle(view)
        // Short text fits at the largest size, 22.
        assertEquals(22f, text(view).style.fontSize.value)
        // Text doesn't wrap here: six lines fit at the smallest size only.
        comment("b", "Line\n".repeat(5) + "Line")
        settle(view)
        // Six lines fit only at the smallest size, 14.
        assertEquals(14f, text(view).style.fontSize.value)
        // Detached, the view misses the change; attached again, it shows what it had.
        activity.setContentView(View(activity))
        // This update arrives while the view is detached.
        comment("c", "Detached")
        activity.setContentView(view)
        settle(view)
        // The text still starts with "Line", so the update made while detached was not shown.
        assertTrue(text(view).text.startsWith("Line"))
    }
}
