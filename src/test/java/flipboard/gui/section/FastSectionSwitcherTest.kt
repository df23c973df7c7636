/*
 * Robolectric tests for the sheet that opens from a section's toolbar, run against the stub
 * content server. After setUp loads the user, open launches a section, clicks its toolbar and
 * keeps the latest SectionDialog's decor view as sheet. find, tap and waitFor all search that view
 * tree by shown text. Assertions read back state on the server side: the stored board JSON through
 * board and sources, recorded usage events and follows. They also check toasts, the popup menu and
 * the intent the activity started.
 */
package flipboard.gui.section

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.SectionDialog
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/**
 * Fixes a tall, narrow screen, which sets which rows the sheet lays out for the exact text lists
 * below.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class FastSectionSwitcherTest {
    private lateinit var server: ContentServer
    private lateinit var activity: SectionActivity
    /**
     * open sets this, and every text search and row tap starts from it.
     */
    private lateinit var sheet: View

    @Before
    fun setUp() {
        server = startServer()
        loadUser()
    }

    @After
    fun tearDown() = server.stop()

    /** Opens the section's screen, then the switcher from its toolbar, and waits for the text. */
    private fun open(sectionId: String, waitFor: String) {
        activity = launch(SectionActivity::class.java, SectionActivity.getIntent(app, sectionId, "test", null, null, null, false)).get()
        idleUntil { activity.findViewById<View>(R.id.section_feed) != null }
        activity.findViewById<Toolbar>(R.id.section_toolbar).performClick()
        // The latest dialog must be the switcher opened by the toolbar click, or else the cast
        // fails the test.
        sheet = (ShadowDialog.getLatestDialog() as SectionDialog).window!!.decorView
        waitFor(waitFor)
    }

    /**
     * Polls until the text is shown, which gives the server answers time to arrive and bind.
     */
    private fun waitFor(text: String) = idleUntil { text in shownTexts(sheet) }

    /**
     * A depth-first search that returns the first shown TextView whose text is exactly equal;
     * hidden views never match, so null means no shown match.
     */
    private fun find(root: View, text: String): View? = when (root) {
        is TextView -> root.takeIf { it.text.toString() == text && it.isShown }
        is android.view.ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /** Taps the list row that shows the text. */
    private fun tap(text: String, viewId: Int = 0) {
        // The !! fails the test when no row shows the text.
        var row = find(sheet, text)!!
        // Climbs from the matched text up to the RecyclerView's direct child, which is the whole
        // row.
        while (row.parent !is RecyclerView) row = row.parent as View
        (if (viewId != 0) row.findViewById(viewId) else row).performClick()
    }

    /**
     * This reads the board as stored on the stub server, so the checks see only edits that reached
     * the server.
     */
    private fun board() = server.findSection("flipboard/toc/ada-board").getAsJsonObject("board")

    /**
     * These are the source titles in the server's stored order.
     */
    private fun sources() = board().getAsJsonArray("subsections").map { it.asJsonObject["title"].asString }

    @Test
    fun tocSheetAddsAndRemovesASourceOnTheServer() {
        open("flipboard/toc/ada-board", "Hardware")
        assertTrue(shownTexts(sheet).containsAll(listOf("Ada's Board", "By Ada Lovelace", "Everything about machines", "Add sources", "Sources")))
        // Opening the switcher logs a usage event with this action, targeting the board's id.
        idleUntil { server.usage.any { it["event_action"].asString == "tap_fast_section_switcher" && it["target_id"].asString == "flipboard/toc/ada-board" } }

        tap("Add sources")
        waitFor("More sections")
        tap("Technology")
        // Right after the tap, the latest dialog is the progress dialog, and it must stay showing
        // until the add completes.
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        idleUntil { "Technology" in sources() && "Technology" in shownTexts(sheet) }
        assertFalse(progress.isShowing)
        // The board version moves up with each edit: 4 after this add and 5 after the removal
        // below.
        assertEquals(4, board()["version"].asInt)
        assertEquals("Done", ShadowToast.getTextOfLatestToast())

        // The row's action button removes the source rather than opening it.
        tap("Hardware", R.id.section_row_action)
        idleUntil { sources() == listOf("Technology") && find(sheet, "Hardware") == null }
        assertEquals(5, board()["version"].asInt)
        // There must be two successful edit events, one for the add and one for the removal.
        idleUntil { server.usage.count { it["event_action"].asString == "edit" && it["success"].asInt == 1 } == 2 }
    }

    @Test
    fun staleBoardVersionShowsTheErrorAndKeepsTheList() {
        open("flipboard/toc/ada-board", "Hardware")
        // Raising the server's version makes the app's copy stale, so the removal below is
        // refused.
        board().addProperty("version", 9)
        tap("Hardware", R.id.section_row_action)
        idleUntil { ShadowToast.getTextOfLatestToast() == "The change could not be saved" }
        assertEquals(listOf("Hardware"), sources())
        assertTrue("Hardware" in shownTexts(sheet))
    }

    @Test
    fun topicSheetListsItsContentGuide() {
        open("auth/flipboard/curator/topic/science", "People")
        // The description and the content guide come in their own answers.
        idleUntil { shownTexts(sheet).containsAll(listOf("Stories about Physics, Astronomy, Biology and more",
                "Related topics", "Hardware", "Technology", "Grace Hopper")) }
        // A person row in the content guide opens that user's section.
        tap("Grace Hopper")
        assertEquals("flipboard/user/2", shadowOf(activity).nextStartedActivity.getStringExtra("extra_section_id"))
    }

    @Test
    fun topicWithoutBoardIsDescribedByItsTitle() {
        // The wait inside open is the check itself: the text built from the topic's title must
        // show.
        open("auth/flipboard/curator/topic/technology", "Stories about Technology and more")
    }

    @Test
    fun optionsAddTheTopicToABoardAndFollowIt() {
        open("auth/flipboard/curator/topic/science", "People")
        // Opens the content guide's options menu.
        sheet.findViewById<View>(R.id.section_content_guide_options).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val titles = (0 until menu.size()).map { menu.getItem(it).title.toString() }
        assertEquals(listOf("Add to Ada's Board", "Follow"), titles)
        // Menu items are invoked by identifier, 0 for adding to the board and 1 for follow.
        menu.performIdentifierAction(0, 0)
        idleUntil { sources() == listOf("Hardware", "Science") }
        menu.performIdentifierAction(1, 0)
        idleUntil { server.follows.any { it["sectionid"] == "auth/flipboard/curator/topic/science" && it["follow"] == "true" } }
    }

    @Test
    fun magazineSheetListsItsContributors() {
        open("flipboard/mag/grace-bugs", "COBOL Days")
        waitFor("1 follower · Moths in relays")
        // The whole sheet is compared in order, so any extra or moved row fails.
        assertEquals(listOf("Famous Bugs", "By Grace Hopper", "1 follower · Moths in relays", "Contributors", "Add contributors",
                "Invite people to flip into this magazine", "Grace Hopper", "grace", "Ada Lovelace", "ada", "Magazines by Grace Hopper", "COBOL Days"),
                shownTexts(sheet))
        tap("Ada Lovelace")
        assertEquals("flipboard/user/1", shadowOf(activity).nextStartedActivity.getStringExtra("extra_section_id"))
    }

    @Test
    fun ownerEditsTheContributorsByInvitation() {
        open("flipboard/mag/ada-engines", "Grace Hopper")
        find(sheet, "Edit")!!.performClick()
        // Edit starts a chooser whose wrapped intent carries share text holding the invite link
        // with the URL-encoded magazine id.
        val invite = shadowOf(activity).nextStartedActivity
        assertTrue(invite.toString(), invite.getParcelableExtra<android.content.Intent>("android.intent.extra.INTENT")!!
                .getStringExtra("android.intent.extra.TEXT")!!.contains("invite?sectionid=flipboard%2Fmag%2Fada-engines"))
    }

    @Test
    fun subsectionOfTheParentOpensThroughTheLinkHandler() {
        open("rss/daily-planet/science", "Sports")
        // The parent's title and its sibling subsections are listed.
        assertTrue(shownTexts(sheet).containsAll(listOf("Daily Planet", "Science", "Lab news", "Scores")))
        tap("Sports")
        assertEquals("rss/daily-planet/sports", shadowOf(activity).nextStartedActivity.getStringExtra("extra_section_id"))
        // Opening a sibling also dismisses the sheet.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun dynamicFeedHasNoOptionsAndShowsItsSidebar() {
        open("flipboard/dynamic/for-you", "Related")
        assertEquals(listOf("For You", "Picked for you", "Related", "Science"), shownTexts(sheet))
        // The options button exists in the layout but must not be shown for a dynamic feed.
        assertFalse(sheet.findViewById<View>(R.id.section_content_guide_options).isShown)
    }
}
