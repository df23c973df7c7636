/*
 * Robolectric tests of the local-topics flow that a section screen starts on resume: the location
 * rationale, the permission request, the nearby-topic follow prompt, the add-to-home selector, and
 * their error, retry and fallback paths. Each test runs against a stub content server and a shadow
 * location manager, steers the flow through preference flags and permissions, and drives dialogs
 * by clicking buttons by id. Where timing matters, Rx schedulers are swapped for test schedulers,
 * and the usage events the stub records are checked at the end.
 */
package app.location

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.io.ContentStore
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.stubs.ContentServer
import flipboard.testing.app
import flipboard.testing.idleUntil
import flipboard.testing.loadUser
import flipboard.testing.shownTexts
import flipboard.testing.startServer
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocalTopicsTest {
    private lateinit var server: ContentServer
    /**
     * These are getters, so each use reads the current shadow and preferences.
     */
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val prefs get() = PreferenceStore.sharedPreferences()

    @Before
    fun setUp() {
        // Before each test, the location feature and network provider are on and the location
        // cache is empty.
        server = startServer()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        LocalTopicHelper.setCachedLocation(null)
        loadUser()
    }

    @After
    fun tearDown() {
        server.stop()
        // Undoes any scheduler handlers a test installed, so they don't leak into the next test.
        RxJavaPlugins.reset()
    }

    private fun place(lat: Double, lon: Double) = Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = lat
        longitude = lon
        // Stamped with the current time, like a fresh fix.
        time = System.currentTimeMillis()
    }

    private val seattle = place(47.61, -122.33)

    private fun moveTo(location: Location) {
        // Sets both the shadow's last known location and the helper's cache, so either lookup sees
        // the place.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location)
        LocalTopicHelper.setCachedLocation(location)
    }

    /** Opens a section; its resume checks run. */
    private fun open() = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.getIntent(app, "local/saved", "test", null, null, null, false)).setup()

    /** Permission held and the rationale seen: the screen goes straight to the follow prompt. */
    private fun openPrompt(): ActivityController<SectionActivity> {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // Committed before the screen opens, since its resume checks read these flags.
        prefs.edit().putBoolean("pref_key_should_show_location_dialog", false)
                .putBoolean("pref_key_should_show_local_topic_dialog", true).commit()
        return open()
    }

    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun text(id: Int) = dialog().findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = dialog().findViewById<Button>(id).performClick()
    /**
     * Reads each checkbox label, in order, from the dialog's topic list.
     */
    private fun topics(): List<String> = dialog().findViewById<LinearLayout>(R.id.action_dialog_topics)
            .let { list -> (0 until list.childCount).map { (list.getChildAt(it) as CheckBox).text.toString() } }
    private fun dialogShows(title: String) = idleUntil { dialog()?.findViewById<TextView>(R.id.action_dialog_title)?.text == title }
    /**
     * Usage records the stub server received, filtered by event action and type.
     */
    private fun event(action: String, type: String) = server.usage.filter { it["event_action"].asString == action && it["type"]?.asString == type }
    /**
     * Adds the sections straight to the user's list, with no follow request.
     */
    private fun follow(vararg ids: String) = ids.forEach { FlipboardManager.instance.user.sections.add(FlipboardManager.instance.user.getSectionById(it)) }

    @Test
    fun rationaleLeadsThroughNearbyTopicsToFollowedTopicsOnHome() {
        // No permission is granted here, so opening starts with the rationale dialog.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, seattle)
        val activity = open().get()
        dialogShows("Find topics near you")
        click(R.id.action_dialog_positive)
        idleUntil { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // Permission is granted in the shadow before the result is delivered, as the system would
        // have done.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        idleUntil { topics().isNotEmpty() }
        assertEquals("Follow topics around Seattle?", text(R.id.action_dialog_message))
        assertEquals(listOf("Seattle", "Bellevue"), topics())
        click(R.id.action_dialog_positive)
        idleUntil { server.follows.size == 2 }
        // Both nearby topics are followed under their curator section ids.
        assertEquals(setOf("seattle", "bellevue").map { "auth/flipboard/curator/local/$it" }.toSet(), server.follows.map { it["sectionid"] }.toSet())

        assertEquals("Add to home", text(R.id.action_dialog_title))
        // Tapping the second box (Bellevue) leaves only Seattle to add, as the favorites check
        // confirms.
        dialog().findViewById<LinearLayout>(R.id.action_dialog_topics).getChildAt(1).performClick()
        click(R.id.action_dialog_positive)
        assertEquals(setOf("auth/flipboard/curator/local/seattle"), ContentStore.favorites())
        dialogShows("Topic added to home")
        idleUntil { event("exit", "local_add_to_home_selector").size == 1 && event("exit", "gps_prompt_system").size == 1 }
        // The selector's exit record counts the one topic added.
        assertEquals(1, event("exit", "local_add_to_home_selector")[0]["num_items"].asInt)
    }

    @Test
    fun noLocationIn10SecondsOffersRetryTryLaterRearmsThePromptTryNowPromptsAgain() {
        val clock = TestScheduler()
        // Computation work now waits on this clock, so the timeout fires only when the test
        // advances it.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val controller = openPrompt()
        // Each poll moves the clock 10 seconds, then checks for the timeout title.
        val timedOut = { clock.advanceTimeBy(10, TimeUnit.SECONDS); text(R.id.action_dialog_title) == "Location not found" }
        idleUntil(condition = timedOut)
        // Try later keeps the local-topic prompt armed.
        click(R.id.action_dialog_negative)
        assertTrue(prefs.getBoolean("pref_key_should_show_local_topic_dialog", false))
        // Pausing and resuming reruns the resume checks, which show the prompt again.
        controller.pause().resume()
        dialogShows("Local topics")
        idleUntil(condition = timedOut)
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, seattle)
        // With a location now known, Try now finds the nearby topics.
        click(R.id.action_dialog_positive)
        idleUntil { topics() == listOf("Seattle", "Bellevue") }
        // Both the first prompt and the repeated one log an enter and an exit.
        idleUntil { event("enter", "gps_reprompt").size == 2 && event("exit", "gps_reprompt").size == 2 }
    }

    @Test
    fun loadingDialogLaysOutItsNotNowButtonWhichCloses() {
        // A frozen computation scheduler keeps the loading dialog up.
        RxJavaPlugins.setComputationSchedulerHandler { TestScheduler() }
        openPrompt()
        dialogShows("Local topics")
        val notNow = dialog().findViewById<Button>(R.id.action_dialog_negative)
        // At a dialog's width the button gets at least its own minimum size.
        assertTrue(notNow.width >= notNow.minWidth && notNow.height >= notNow.minHeight)
        notNow.performClick()
        assertTrue(!dialog().isShowing)
    }

    @Test
    fun alreadyFollowedTopicsAreLeftOutAndFallbackPlacesSaySo() {
        follow("auth/flipboard/curator/local/seattle")
        // Seattle is followed before opening, so only Bellevue remains to offer.
        moveTo(seattle)
        val activity = openPrompt().get()
        idleUntil { topics().isNotEmpty() }
        assertEquals("You already follow topics around Seattle. Follow more?", text(R.id.action_dialog_message))
        assertEquals(listOf("Bellevue"), topics())
        click(R.id.action_dialog_negative)
        // A place with no nearby topics, so the stub's popular places stand in.
        moveTo(place(-33.87, 151.21))
        LocalTopicHelper.promptFollowLocalTopics(activity, "test")
        idleUntil { topics() == listOf("New York", "London") }
        assertEquals("Popular places", text(R.id.action_dialog_title))
        assertEquals("No topics were found near you. Try these places instead.", text(R.id.action_dialog_message))
    }

    @Test
    fun allFollowedAndNoResultsReplaceThePrompt() {
        follow("auth/flipboard/curator/local/seattle", "auth/flipboard/curator/local/bellevue")
        moveTo(seattle)
        val activity = openPrompt().get()
        dialogShows("All caught up")
        // Removes every located section from the stub data, under the data's lock.
        synchronized(server.data()) { server.data().getAsJsonArray("sections").asList().removeIf { it.asJsonObject.has("latitude") } }
        LocalTopicHelper.promptFollowLocalTopics(activity, "test")
        dialogShows("No local topics")
    }

    @Test
    fun fullFavoritesShowTheAlertAndNoRoomLeftSkipsTheSelector() {
        // Caps favorites at 2; after the follow tap and the add-to-home tap, the count sits at
        // that cap.
        prefs.edit().putInt("max_favorites_count", 2).commit()
        moveTo(seattle)
        val activity = openPrompt().get()
        idleUntil { topics().isNotEmpty() }
        click(R.id.action_dialog_positive)
        click(R.id.action_dialog_positive)
        assertEquals(2, ContentStore.favoritesCount())
        assertTrue(shownTexts(dialog().window!!.decorView).contains("Favorites full"))
        // A second place with one topic; with favorites full, the follow ends without the
        // selector.
        moveTo(place(45.52, -122.68))
        LocalTopicHelper.promptFollowLocalTopics(activity, "test")
        idleUntil { topics() == listOf("Portland") }
        click(R.id.action_dialog_positive)
        dialogShows("Topic followed")
    }

    @Test
    fun failedNearbyRequestShowsTheErrorAndRearmsTheRationale() {
        // With the server down, the nearby request fails.
        server.stop()
        moveTo(seattle)
        openPrompt()
        dialogShows("Something went wrong")
        assertTrue(prefs.getBoolean("pref_key_should_show_location_dialog", false))
        // Restarted so that tearDown has a running server to stop.
        server = startServer()
    }

    @Test
    fun failedLastLocationLookupShowsTheError() {
        val io = TestScheduler()
        // IO work waits for triggerActions, so the permission is revoked before the last-location
        // lookup runs.
        RxJavaPlugins.setIoSchedulerHandler { io }
        openPrompt()
        dialogShows("Local topics")
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION)
        io.triggerActions()
        dialogShows("Something went wrong")
    }

    @Test
    fun locationSettingsResultPromptsWhenTurnedOn() {
        // Location services are off, so the screen asks to turn them on through an intent sender.
        locations.setLocationEnabled(false)
        val activity = openPrompt().get()
        idleUntil { shadowOf(activity).lastIntentSenderRequest != null }
        assertEquals(120, shadowOf(activity).lastIntentSenderRequest.requestCode)
        // A cancelled result comes first, then success once services are on and a place is known.
        shadowOf(activity).callOnActivityResult(120, Activity.RESULT_CANCELED, null)
        locations.setLocationEnabled(true)
        moveTo(seattle)
        shadowOf(activity).callOnActivityResult(120, Activity.RESULT_OK, null)
        idleUntil { topics() == listOf("Seattle", "Bellevue") }
        // One failed and one successful settings exit are logged.
        idleUntil { event("exit", "gps_prompt_location_services").map { it["success"].asInt }.sorted() == listOf(0, 1) }
    }

    @Test
    fun revokedPermissionIsLoggedOnce() {
        // The flag says permission was granted before, yet the shadow holds none, which counts as
        // revoked.
        prefs.edit().putBoolean("pref_key_location_permission_granted", true).commit()
        val controller = open()
        idleUntil { event("unsubscribe", "gps_prompt_system").size == 1 }
        controller.pause().resume()
        idleUntil { true }
        // Gives any late background logging time to arrive before counting.
        Thread.sleep(300)
        assertEquals(1, event("unsubscribe", "gps_prompt_system").size)
    }

    @Test
    fun locationUpdatesFillTheCacheWhileTheScreenIsInFront() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // The local-topic prompt flag isn't armed in this test, so only location updates are
        // exercised.
        prefs.edit().putBoolean("pref_key_should_show_location_dialog", false).commit()
        val controller = open()
        locations.simulateLocation(seattle)
        idleUntil { LocalTopicHelper.getCachedLocation() == seattle }
        // After the pause, a new fix must not reach the cache.
        controller.pause()
        locations.simulateLocation(place(45.52, -122.68))
        idleUntil { true }
        assertEquals(seattle, LocalTopicHelper.getCachedLocation())
    }
}
