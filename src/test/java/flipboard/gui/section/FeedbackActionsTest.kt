/*
 * Drives a section feed in Robolectric against a stub content server and checks that each feedback
 * action in an item's more menu reaches the server and shows its confirmation. The actions covered
 * are reports, legal reports, mute, less-like-this, board edits and off-topic. setUp starts the
 * server, loads the user and launches the technology section; tearDown stops the server. A test
 * opens the menu with openMenu, picks a row with tap, accepts any dialog with confirm, then waits
 * with idleUntil until the server's recorded flags, usage events or stored user and section JSON
 * show the change.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.stubs.ContentServer
import flipboard.testing.app
import flipboard.testing.idleUntil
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
import org.robolectric.shadows.ShadowDialog
import ui.WebPageActivity

@RunWith(RobolectricTestRunner::class)
class FeedbackActionsTest {
    /**
     * Started anew in every setUp; tests read its recorded flags, usage events and hits, and edit
     * its stored JSON to change what it serves.
     */
    private lateinit var server: ContentServer
    private lateinit var activity: SectionActivity
    /**
     * Section every test launches, and the section id that reports must carry to the server.
     */
    private val tech = "auth/flipboard/curator/topic/technology"
    /**
     * A getter, so each use reads the singleton at that moment rather than one captured when the
     * test object was built.
     */
    private val manager get() = FlipboardManager.instance

    @Before
    fun setUp() {
        server = startServer()
        // The subscription sets the flag and idleUntil polls it, so the activity is launched only
        // after the user has loaded.
        var done = false
        manager.user.load().subscribe { done = true }
        idleUntil { done }
        activity = launch(SectionActivity::class.java, SectionActivity.getIntent(app, tech, "test", null, null, null, false)).get()
        // The feed view existing is the signal that the section screen is ready; openMenu looks it
        // up by this id.
        idleUntil { activity.findViewById<View>(R.id.section_feed) != null }
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * string exactly; other leaves and no match give null.
     */
    private fun find(root: View, text: String): View? = when (root) {
        is TextView -> root.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * Decor view of the most recently shown dialog, where menu rows appear; the window must be
     * non-null or this throws.
     */
    private fun sheet() = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Waits first because rows fill in asynchronously; if the TextView itself is not clickable,
     * the click goes to its direct parent instead.
     */
    private fun tap(text: String, root: View = sheet()) {
        idleUntil { find(root, text) != null }
        val view = find(root, text)!!
        (if (view.isClickable) view else view.parent as View).performClick()
    }

    /**
     * Only waits, never asserts directly, and searches the activity's own window rather than a
     * dialog.
     */
    private fun screenShows(text: String) = idleUntil { find(activity.window.decorView, text) != null }

    /** The more menu of the feed's image item (photos.example.com). */
    private fun openMenu() {
        val feed = activity.findViewById<RecyclerView>(R.id.section_feed)
        // Nothing lays out views here unless asked, so the feed is measured and laid out at a
        // fixed 1080 by 1920; otherwise no holder is bound at the position below.
        feed.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        feed.layout(0, 0, 1080, 1920)
        // The pull-to-refresh page comes before the first item.
        feed.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.item_action_bar_more_button).performClick()
    }

    /**
     * Clicks the positive button of the latest dialog; a dialog that is not an AlertDialog throws
     * here.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Usage events whose "reason" field equals the string; events without that field are skipped.
     */
    private fun logged(reason: String) = server.usage.filter { it["reason"]?.asString == reason }

    @Test
    fun reportsReachTheServerWithTheirReasons() {
        // Each pair is the menu row label and the flag type the server must receive, which is also
        // the logged reason.
        for ((row, reason) in listOf("Report: adult content" to "nsfw", "Report: offensive" to "offensive", "Report: objectionable" to "objectionable")) {
            openMenu()
            tap(row)
            confirm()
            // Needs exactly one usage event per reason, so a report logged twice never satisfies
            // the wait; the flag must also name the launched section.
            idleUntil { server.flags.any { it["type"] == reason && it["section"] == tech } && logged(reason).size == 1 }
        }
        screenShows("Thanks, this story was reported")
        openMenu()
        // The paywall report has no confirm step: the tap alone sends the flag.
        tap("Report: paywall")
        idleUntil { server.flags.any { it["type"] == "paywall" } && logged("paywall").isNotEmpty() }
        screenShows("Thanks for your feedback")

        // Opens the menu for item tech-5 directly, without going through the feed; its sheet
        // offers only the intrusive-ad report.
        SectionNavigator.openMoreMenu(NavigationContext(activity, manager.user.getSectionById(tech), "test"),
                MoreMenuTarget.Params(manager.user.getSectionById(tech).findItemById("tech-5"), activity.window.decorView, false))
        assertEquals(listOf("Report: intrusive ad"), shownTexts(sheet()))
        tap("Report: intrusive ad")
        // Flag type and logged reason differ here: "intrusiveads" on the flag, "intrusive_ad" in
        // usage.
        idleUntil { server.flags.any { it["type"] == "intrusiveads" } && logged("intrusive_ad").isNotEmpty() }
    }

    @Test
    fun legalReportsAreLoggedAndOpenTheLegalPage() {
        for ((row, reason, page) in listOf(Triple("Report: copyright infringement", "infringe_copyright", "copyright"), Triple("Report: trademark infringement", "infringe_ip", "trademark"))) {
            openMenu()
            tap(row)
            // These reports start an activity; its intent is used to build a real WebPageActivity
            // so the loaded URL can be read.
            val intent = shadowOf(activity).nextStartedActivity
            val web = org.robolectric.Robolectric.buildActivity(WebPageActivity::class.java, intent).setup().get()
            // The WebView is taken as the second child of the content view's first child, so this
            // path must track the page layout.
            assertEquals(app.getString(R.string.content_server_url) + "media/$page.html", shadowOf(web.findViewById<ViewGroup>(android.R.id.content)
                    .let { (it.getChildAt(0) as ViewGroup).getChildAt(1) as android.webkit.WebView }).lastLoadedUrl)
            idleUntil { logged(reason).isNotEmpty() }
        }
    }

    @Test
    fun muteThenUndoRestoresTheSource() {
        openMenu()
        tap("Mute photos.example.com")
        // Reads user 1's mutedSources on each call; null if the array is missing, so the final
        // wait needs an empty array, not a removed one.
        val muted = { server.findUser("1").getAsJsonArray("mutedSources")?.map { it.asString } }
        idleUntil { muted() == listOf("photos.example.com") }
        screenShows("You won't see stories from photos.example.com")
        // The Undo action is in the activity window, not the sheet, so the root is passed
        // explicitly.
        tap("Undo", activity.window.decorView)
        idleUntil { muted() == emptyList<String>() }
    }

    @Test
    fun muteInASpaceShowsTheToastWithUndo() {
        // The preference is written before relaunching so the new activity starts in space mode;
        // this replaces the activity from setUp.
        manager.sharedPreferences.edit().putBoolean("space_mode", true).apply()
        activity = launch(SectionActivity::class.java, SectionActivity.getIntent(app, tech, "test", null, null, null, false)).get()
        idleUntil { activity.findViewById<View>(R.id.section_feed) != null }
        openMenu()
        tap("Mute photos.example.com")
        screenShows("You won't see stories from photos.example.com")
        screenShows("Undo")
    }

    @Test
    fun lessLikeThisSendsThePickedLinks() {
        openMenu()
        tap("Less like this")
        // A tapped topic row is marked as picked: red text and a visible sibling at index 1, both
        // checked below.
        tap("Less about Hardware")
        val row = find(sheet(), "Less about Hardware") as TextView
        assertEquals(app.getColor(R.color.brand_red), row.currentTextColor)
        assertEquals(View.VISIBLE, (row.parent as ViewGroup).getChildAt(1).visibility)
        // Two taps pick this topic and then unpick it, so only the hardware topic is sent.
        tap("Less about Ada")
        tap("Less about Ada")
        // This feed is not a board, so no off-topic row is offered.
        assertFalse(shownTexts(sheet()).any { it.startsWith("Off topic") })
        tap("Not interested in this story")
        // The closing tap sends one disinterest event together with a less_like_this event for
        // each picked topic.
        idleUntil { logged("disinterest").size == 1 && logged("less_like_this").isNotEmpty() }
        assertEquals(listOf("auth/flipboard/curator/topic/hardware"), logged("less_like_this").map { it["target_id"].asString })
        screenShows("Thanks for your feedback")
    }

    @Test
    fun boardToggleChangesTheBoardOnTheServer() {
        // Live JSON object on the server; the sources lambda reads it again on each call, so
        // server edits show.
        val board = server.findSection("flipboard/toc/ada-board").getAsJsonObject("board")
        val sources = { board.getAsJsonArray("subsections").map { it.asJsonObject["remoteid"].asString } }
        openMenu()
        tap("Edit Ada's Board")
        idleUntil { find(sheet(), "Add to board: Ada") != null }
        tap("Remove from board: Hardware")
        // Each change raises the version by one: 4 after the removal, 5 after the undo re-adds the
        // topic.
        idleUntil { sources().isEmpty() && board["version"].asInt == 4 }
        tap("Undo", activity.window.decorView)
        idleUntil { sources() == listOf("auth/flipboard/curator/topic/hardware") && board["version"].asInt == 5 }
    }

    @Test
    fun undoTappedWhileTheAddIsOnItsWayLeavesTheBoardWithoutTheLink() {
        val board = server.findSection("flipboard/toc/ada-board").getAsJsonObject("board")
        openMenu()
        tap("Edit Ada's Board")
        // Server replies are held back 500 ms, so the Undo below is tapped while the add request
        // is still pending.
        server.delayMs = 500
        tap("Add to board: Ada")
        tap("Undo", activity.window.decorView)
        // Version 5 means both the add and its reversal were applied; the subsections are back to
        // the hardware topic alone.
        idleUntil { board["version"].asInt == 5 }
        assertEquals(listOf("auth/flipboard/curator/topic/hardware"), board.getAsJsonArray("subsections").map { it.asJsonObject["remoteid"].asString })
    }

    @Test
    fun offTopicIsOfferedInBoardsAndCancelledReportsSendNothing() {
        val board = manager.user.getSectionById("flipboard/toc/ada-board")
        val item = manager.user.getSectionById(tech).findItemById("tech-2")
        // Opens the feedback sheet for the item within a board that has contents on the server, so
        // the off-topic row is offered.
        FeedbackActions.updateItem(activity, item, board, "test")
        tap("Off topic for Ada's Board")
        idleUntil { logged("off_topic").size == 1 }
        screenShows("Thanks for your feedback")
        // A board the server sends no contents for gets no off-topic row.
        server.findSection("flipboard/toc/ada-board").remove("board")
        FeedbackActions.updateItem(activity, item, board, "test")
        // Waits for a row that is always present, so the absence check below does not run on a
        // sheet that is still empty.
        idleUntil { find(sheet(), "Not interested in this story") != null }
        assertFalse(shownTexts(sheet()).any { it.startsWith("Off topic") })

        // The first nsfw report is cancelled with the negative button, and the second is given no
        // activity.
        FeedbackActions.reportWithDialog(activity, item, board, "test", "nsfw", "nsfw")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        FeedbackActions.reportWithDialog(null, item, board, "test", "nsfw", "nsfw")
        // reportItem sends its flag without a dialog.
        FeedbackActions.reportItem(activity, item, board, "test", "spam", "spam", false)
        idleUntil { server.flags.isNotEmpty() }
        // Only the spam flag arrived, so neither nsfw call sent anything.
        assertEquals(listOf("spam"), server.flags.map { it["type"] })
    }
}
