/*
 * Exercises SectionActivity against the content server: how the launcher hands off the first
 * section, and when the loading spinner gives way to the section_feed view. It also covers which
 * presenter a section gets and how presenter state, a requested item and SectionEventBus posts
 * affect the screen. Tests that need an account call loadUser; the launcher test runs without one.
 * Each test gets a fresh server in setUp that tearDown stops, so a test that stops the server
 * itself must start a new one before it returns.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.LaunchActivity
import flipboard.core.R
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.SectionFeedView
import flipboard.service.FlipboardManager
import flipboard.service.SectionEventBus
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SectionActivityTest {
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        server = startServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Builds the launch intent with "test" as nav-from; itemToOpen names an item the screen should
     * open on top of its feed.
     */
    private fun sectionIntent(sectionId: String, itemToOpen: String? = null) =
            SectionActivity.getIntent(app, sectionId, "test", null, null, itemToOpen, false)

    /**
     * Views are not laid out on their own here, so the feed is measured and placed at 1080 px wide
     * and the given height before positions or visible texts are read.
     */
    private fun layOut(view: View, height: Int) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, height)
    }

    /**
     * Null until the presenter has built the feed, which for a fetched section happens only after
     * the first load ends.
     */
    private fun feed(activity: Activity) = activity.findViewById<RecyclerView>(R.id.section_feed)

    @Test
    fun launcherOpensFirstSectionAndShowsItsFeedAfterTheLoad() {
        // setup runs create, start and resume; the launcher finishes after starting the section
        // screen, and that recorded intent is then launched directly.
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idleUntil { launcher.isFinishing }
        val intent = shadowOf(launcher).nextStartedActivity
        assertEquals("auth/flipboard/curator/topic/technology", intent.getStringExtra("extra_section_id"))

        // Every server answer is held back 300 ms, so the spinner can be seen before the load
        // ends.
        server.delayMs = 300
        val activity = launch(SectionActivity::class.java, intent).get()
        // Never fetched: the spinner shows until the first load ends.
        assertNotNull(activity.findViewById<View>(R.id.section_main_loading))
        assertNull(feed(activity))
        idleUntil { feed(activity) != null }
        assertNull(activity.findViewById<View>(R.id.section_main_loading))
        val feed = feed(activity)
        layOut(feed, 1920)
        // After layout, the section title and a story title are among the texts on screen.
        assertTrue(shownTexts(activity.window.decorView).containsAll(listOf("Technology", "Chips get smaller again")))
        assertEquals(11, activity.getFeedItems()!!.size)
    }

    @Test
    fun failedLoadStillShowsTheFeed() {
        // A user is loaded but the server is stopped, so the fetch fails; the feed still appears,
        // with zero items.
        loadUser()
        server.stop()
        val activity = launch(SectionActivity::class.java, sectionIntent("flipboard/mag/ada-space")).get()
        idleUntil { feed(activity) != null }
        assertEquals(0, activity.getFeedItems()!!.size)
        // Restarted because tearDown calls stop on server again.
        server = startServer()
    }

    @Test
    fun localOnlySectionShowsTheFeedAtOnce() {
        loadUser()
        // local/saved needs no fetch, so the feed exists right after launch and there is no
        // spinner.
        val activity = launch(SectionActivity::class.java, sectionIntent("local/saved")).get()
        assertNotNull(feed(activity))
        assertNull(activity.findViewById<View>(R.id.section_main_loading))
    }

    @Test
    fun spaceUsesTheSpacePresenter() {
        loadUser()
        val activity = launch(SectionActivity::class.java, sectionIntent("space/ada-home")).get()
        idleUntil { feed(activity) != null }
        val feed = feed(activity)
        // The space presenter puts the feed directly in section_main_container, with spacing_32
        // top padding and no action bar.
        assertTrue(feed.parent.let { it is View && it.id == R.id.section_main_container })
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.spacing_32), feed.paddingTop)
        assertNull(activity.supportActionBar)
    }

    @Test
    fun spaceModeUsesTheSpacePresenterForAnySection() {
        loadUser()
        // commit writes synchronously, so the flag is set before the launch reads it.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("space_mode", true).commit()
        val activity = launch(SectionActivity::class.java, sectionIntent("local/saved")).get()
        assertNull(activity.supportActionBar)
        assertTrue(feed(activity) is SectionFeedView)
    }

    @Test
    fun eventOnTheBusWithTheSectionIdClosesTheScreen() {
        loadUser()
        val activity = launch(SectionActivity::class.java, sectionIntent("local/saved")).get()
        // A post for a different section id leaves the screen open; only its own id finishes it.
        SectionEventBus.post("flipboard/mag/ada-space")
        idleUntil { true }
        assertFalse(activity.isFinishing)
        SectionEventBus.post("local/saved")
        idleUntil { activity.isFinishing }
    }

    @Test
    // As wide as layOut lays the feed out: a video item's height follows its width.
    @Config(qualifiers = "w1080dp")
    fun presenterStateIsSavedAndRestored() {
        loadUser()
        val controller = launch(SectionActivity::class.java, sectionIntent("auth/flipboard/curator/topic/technology"))
        idleUntil { feed(controller.get()) != null }
        val feed = feed(controller.get())
        // A 200 px viewport shows few items, so scrolling to position 3 moves the first visible
        // item off 0; the second layout applies the scroll.
        layOut(feed, 200)
        feed.scrollToPosition(3)
        layOut(feed, 200)
        val position = (feed.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findFirstVisibleItemPosition()
        assertTrue(position > 0)
        val saved = Bundle()
        // The presenter's state must be saved under "section_presenter"; a new activity built from
        // the same intent with setup(saved) must restore the same first visible position.
        controller.saveInstanceState(saved)
        assertNotNull(saved.getBundle("section_presenter"))

        val restored = Robolectric.buildActivity(SectionActivity::class.java, controller.intent).setup(saved).get()
        val restoredFeed = feed(restored)
        layOut(restoredFeed, 200)
        assertEquals(position, (restoredFeed.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun preselectedItemOfSingleUrlSectionOpensAndTheScreenFinishes() {
        loadUser()
        // For a single-url section the screen opens its one item, "single-1", in ItemActivity and
        // finishes itself.
        val activity = launch(SectionActivity::class.java, sectionIntent("singleurl/article-42")).get()
        idleUntil { activity.isFinishing }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ItemActivity::class.java.name, opened.component!!.className)
        assertEquals("single-1", opened.getStringExtra("extra_current_item"))
    }

    @Test
    fun requestedItemOpensOnTopOfTheFeedOnce() {
        loadUser()
        val controller = launch(SectionActivity::class.java, sectionIntent("auth/flipboard/curator/topic/technology", itemToOpen = "tech-1"))
        // The item isn't known before the first load, so only a screen for a loaded section opens it.
        idleUntil { feed(controller.get()) != null }
        // Launching the same intent again, now that the section is loaded, opens tech-1 on top at
        // once; exactly one screen is started and the section screen stays open.
        val again = launch(SectionActivity::class.java, controller.intent).get()
        val opened = shadowOf(again).nextStartedActivity
        assertEquals("tech-1", opened.getStringExtra("extra_current_item"))
        assertFalse(again.isFinishing)
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun searchRequestOpensTheSearchScreen() {
        loadUser()
        val activity = launch(SectionActivity::class.java, sectionIntent("local/saved")).get()
        activity.onSearchRequested()
        assertEquals(SearchPhoneActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test(expected = IllegalArgumentException::class)
    fun launchWithoutSectionIdFails() {
        // Without a section id in the intent, create throws IllegalArgumentException.
        Robolectric.buildActivity(SectionActivity::class.java).create()
    }

    @Test
    fun screenFinishedBeforeItsCreateIsDestroyedWithoutASection() {
        // finish is called before create, so create sees an already finishing screen and destroy
        // must still complete without a section set up.
        val controller = Robolectric.buildActivity(SectionActivity::class.java, sectionIntent("local/saved"))
        controller.get().finish()
        controller.create().destroy()
        assertTrue(controller.get().isDestroyed)
    }
}
