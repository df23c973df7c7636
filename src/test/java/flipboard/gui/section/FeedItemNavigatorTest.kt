/*
 * Robolectric tests for what a tap on a feed item starts, run against the stub content server.
 * feed launches a section and waits for its list. tap scrolls to the item's adapter position,
 * clicks its view and returns the next started intent. itemScreen goes on to launch the item
 * screen with that intent. setting switches a boolean preference on before the next feed is
 * opened. Assertions check intent components, extras and data, tracking paths in the server's hits
 * and usage, and the item screen's texts and buttons.
 */
package flipboard.gui.section

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.ItemActivity
import flipboard.activities.SectionActivity
import flipboard.activities.VideoActivity
import flipboard.core.R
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedItemNavigatorTest {
    private lateinit var server: ContentServer
    private val tech = "auth/flipboard/curator/topic/technology"
    private val gadgets = "auth/flipboard/curator/topic/gadgets"

    @Before
    fun setUp() {
        server = startServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * apply updates the in-memory preferences at once, so a feed opened right after sees the
     * value.
     */
    private fun setting(name: String) = FlipboardManager.instance.sharedPreferences.edit().putBoolean(name, true).apply()

    /**
     * The defaults open the gadgets section with "test" as the navigation source.
     */
    private fun feed(sectionId: String = gadgets, navFrom: String = "test"): SectionActivity {
        val activity = launch(SectionActivity::class.java, SectionActivity.getIntent(app, sectionId, navFrom, null, null, null, false)).get()
        idleUntil { activity.findViewById<View>(R.id.section_feed) != null }
        return activity
    }

    /** Taps the item in the feed; returns what the tap started. */
    private fun tap(activity: SectionActivity, itemId: String): Intent? {
        val list = activity.findViewById<RecyclerView>(R.id.section_feed)
        // The pull-to-refresh page comes before the first item.
        val position = activity.getFeedItems()!!.indexOfFirst { it.id == itemId } + 1
        list.scrollToPosition(position)
        // Scrolling lays out only when the looper runs, so this waits for the holder.
        idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // This is null when the tap started nothing.
        return shadowOf(activity).nextStartedActivity
    }

    private fun itemScreen(itemId: String) = launch(ItemActivity::class.java, tap(feed(), itemId)!!).get()

    private fun texts(activity: android.app.Activity) = shownTexts(activity.window.decorView)

    /**
     * Fails the test when the intent is null or has no explicit component.
     */
    private fun screenOf(intent: Intent?) = intent!!.component!!.className

    @Test
    fun cardOpensThroughCardLauncherOnlyWhenCardsAreOn() {
        // With cards off, the card item opens the plain item screen.
        assertEquals(ItemActivity::class.java.name, screenOf(tap(feed(), "g-card")))
        setting("cards_enabled")
        // A new feed is opened after the preference is set, so the tap reads the new value.
        val card = tap(feed(), "g-card")!!
        assertTrue(card.dataString!!.endsWith("/cards/gadgets"))
    }

    @Test
    fun adClickIsTrackedAndOpensThePromotedItemAddedToSection() {
        val activity = feed(tech)
        val opened = tap(activity, "tech-5")!!
        // The ad tap sends a click hit for the ad.
        idleUntil { server.hits.any { it.endsWith("/track/click/laptops") } }
        // The ad opens its promoted content item, not the ad item itself.
        assertEquals("tech-5-content", opened.getStringExtra("extra_current_item"))
        assertTrue(opened.getBooleanExtra("extra_item_promoted", false))
        // The promoted item is added to the section, so the item screen can find it and show its
        // title.
        assertNotNull(FlipboardManager.instance.user.getSectionById(tech).findItemById("tech-5-content"))
        assertTrue(texts(launch(ItemActivity::class.java, opened).get()).contains("Faster laptops"))
    }

    @Test
    fun deepLinkAdOpensItsClickUrlAndNothingElse() {
        val activity = feed()
        val opened = tap(activity, "g-deeplink")!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("flipboard://app/gadgets", opened.dataString)
        // Nothing else was started by the tap.
        assertNull(shadowOf(activity).nextStartedActivity)
        idleUntil { server.hits.any { it.endsWith("/track/click/app") } }
        // With no app on the device for the deeplink, the tap opens nothing.
        shadowOf(app).checkActivities(true)
        assertNull(tap(activity, "g-deeplink"))
    }

    @Test
    fun emptyAlbumLayoutAndSectionLinkItems() {
        val activity = feed()
        // An empty item starts nothing.
        assertNull(tap(activity, "g-empty"))
        assertEquals("item-album", tap(activity, "g-album")!!.getStringExtra("extra_nav_from"))
        val layout = tap(activity, "g-layout")!!
        assertEquals("layout_item", layout.getStringExtra("extra_nav_from"))
        assertTrue(layout.getBooleanExtra("extra_open_social_card", false))
        // A second feed with "layout" as its source; a section link item opens its section with
        // "section_item" as the navigation source.
        val section = tap(feed(tech, "layout"), "tech-7")!!
        assertEquals("flipboard/mag/ada-space", section.getStringExtra("extra_section_id"))
        assertEquals("section_item", section.getStringExtra("extra_nav_from"))
    }

    @Test
    fun albumTappedAfterComingBackFromAnotherSectionOpensInTheShownSection() {
        val activity = feed()
        // Another section screen is launched and torn down over the gadgets one; the album must
        // still open in gadgets.
        launch(SectionActivity::class.java, SectionActivity.getIntent(app, tech, "test", null, null, null, false)).pause().stop().destroy()
        assertEquals(gadgets, tap(activity, "g-album")!!.getStringExtra("sid"))
    }

    @Test
    fun otherItemsOpenTheItemScreenTrackingMetricsAndSources() {
        val activity = feed()
        val metric = tap(activity, "g-metric")!!
        assertEquals(ItemActivity::class.java.name, screenOf(metric))
        // The default of true means false is returned only when the extra is present and false.
        assertFalse(metric.getBooleanExtra("extra_item_promoted", true))
        assertFalse(metric.hasExtra("position_in_round_up_item_carousel"))
        idleUntil { server.usage.any { it.get("item_id")?.asString == "g-metric" } }
        assertEquals("g-ref", tap(activity, "g-ref")!!.getStringExtra("extra_current_item"))
        // The item screen opens with a fade-in enter animation.
        assertEquals(R.anim.fade_in, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
        idleUntil { server.hits.any { it.endsWith("/track/source/daily-planet") } }
    }

    @Test
    fun preselectedFlagsScaleUpFromTheTappedViewOnlyAndVideos() {
        loadUser()
        val preselected = launch(SectionActivity::class.java, SectionActivity.getIntent(app, "singleurl/article-42", "test", null, null, null, false)).get()
        // A single-url section finishes itself after starting the preselected item.
        idleUntil { preselected.isFinishing }
        assertTrue(shadowOf(preselected).nextStartedActivity.getBooleanExtra("opened_from_seneca", false))
        setting("scale_up_transition")
        val activity = feed(tech)
        tap(activity, "tech-1")
        // With scale_up_transition on, a tap starts the item for a result with options built from
        // the tapped view.
        assertNotNull(shadowOf(activity).nextStartedActivityForResult.options)
        // A video item opens the video screen instead.
        assertEquals(VideoActivity::class.java.name, screenOf(tap(activity, "tech-4")))
        // The preselected item has no view to scale from.
        val noView = launch(SectionActivity::class.java, preselected.intent).get()
        idleUntil { noView.isFinishing }
        assertNull(shadowOf(noView).nextStartedActivityForResult.options)
    }

    @Test
    fun itemScreenShowsTheAuthorAndItsButtonsAct() {
        val screen = itemScreen("g-status")
        assertTrue(texts(screen).containsAll(listOf("Because you follow Hardware", "Grace Hopper", "bugs.example.com", "Found a moth in the relay", "3", "1")))
        val like = screen.findViewById<View>(R.id.attribution_like_button)
        like.performClick()
        // The like count changes once the server has answered.
        idleUntil { like.findViewById<TextView>(R.id.text).text == "1" }
        // The server stores exactly one like, "1".
        assertEquals("1", server.findItem("g-status").getAsJsonObject("commentary").getAsJsonArray("likes").single().asString)
        screen.findViewById<View>(R.id.attribution_comment_button).performClick()
        // The comment button opens the item with its social card.
        assertTrue(shadowOf(screen).nextStartedActivity.getBooleanExtra("extra_open_social_card", false))
        screen.findViewById<View>(R.id.attribution_share_button).performClick()
        // Share opens a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).nextStartedActivity.action)
        screen.findViewById<View>(R.id.attribution_avatar).performClick()
        // The avatar opens the author's section.
        assertEquals("flipboard/user/2", shadowOf(screen).nextStartedActivity.getStringExtra("extra_section_id"))
    }

    @Test
    fun itemScreenShowsRetweetRowOrReferredByAuthors() {
        val retweet = itemScreen("g-retweet")
        assertTrue(texts(retweet).containsAll(listOf("Ada Lovelace", "Grace Hopper")))
        // A retweet shows its original's author instead of the status body.
        assertEquals(View.GONE, retweet.findViewById<View>(R.id.attribution_status_body).visibility)
        // A referred item lists all of its referring authors joined with a comma.
        assertTrue(texts(itemScreen("g-referred")).contains("Ada Lovelace, Grace Hopper"))
    }
}
