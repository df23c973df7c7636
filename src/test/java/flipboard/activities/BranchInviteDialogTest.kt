/*
 * Checks the follow-invite dialog that SectionActivity shows when it is opened from a branch deep
 * link naming a topic and a user. Each test starts the content server and loads a user, then opens
 * the screen through openFromDeepLink. It then drives the dialog's list and buttons and reads what
 * the server recorded: follow requests in follows and usage events in usage. The server is stopped
 * after every test, so the next test starts with empty records.
 */
package flipboard.activities

import android.content.DialogInterface
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import flipboard.service.FlipboardManager
import flipboard.stubs.ContentServer
import flipboard.testing.app
import flipboard.testing.idleUntil
import flipboard.testing.loadUser
import flipboard.testing.startServer
import flipboard.testing.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BranchInviteDialogTest {
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        server = startServer()
        loadUser()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Returns the newest dialog Robolectric has seen, so null means the launch showed no dialog;
     * the nullable cast lets the no-dialog test assert on that.
     */
    private fun openFromDeepLink(): AlertDialog? {
        // "branch_deep_link" is the nav-from value, and the extras name the two sections to offer
        // and the inviting user's id.
        val intent = SectionActivity.getIntent(app, "local/saved", "branch_deep_link", null, null, null, false)
                .putExtra("branch_topic_section_id", "auth/flipboard/curator/topic/hardware")
                .putExtra("branch_topic_name", "Hardware")
                .putExtra("branch_user_section_id", "flipboard/user/2")
                .putExtra("branch_user_name", "Grace Hopper")
                .putExtra("branch_from_user_id", "2")
        launch(SectionActivity::class.java, intent)
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    /**
     * Keeps only events with the given action that carry this dialog's display style; the safe
     * call tolerates events that have no display_style field.
     */
    private fun usage(action: String) = server.usage.filter { it["event_action"].asString == action && it["display_style"]?.asString == "branch_deep_link" }

    @Test
    fun followsTheCheckedSectionsOnTheServer() {
        val dialog = openFromDeepLink()!!
        assertEquals("Follow #Hardware and Grace?", org.robolectric.Shadows.shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Follow requests and the exit event arrive asynchronously, so the test waits for both;
        // there are two follows because both rows start checked and neither was touched.
        idleUntil { server.follows.size == 2 && usage("exit").isNotEmpty() }
        // The topic follow carries the inviter's id, and the user follow is flagged as
        // from_invite; exit reports success 1 with num_items equal to the number of sections
        // followed.
        val topic = server.follows.first { it["sectionid"] == "auth/flipboard/curator/topic/hardware" }
        assertEquals("2", topic["from_user_id"])
        assertEquals("true", server.follows.first { it["sectionid"] == "flipboard/user/2" }["from_invite"])
        val exit = usage("exit").single()
        assertEquals(1, exit["success"].asInt)
        assertEquals(2, exit["num_items"].asInt)
        assertEquals(1, usage("enter").size)
        assertTrue(FlipboardManager.instance.user.getSectionById("flipboard/user/2").isFollowed())
    }

    @Test
    fun uncheckingEveryChoiceDisablesFollow() {
        val dialog = openFromDeepLink()!!
        val list: ListView = dialog.listView
        // Both rows start checked: unchecking the first leaves one, so Follow stays enabled, and
        // unchecking the second leaves none, which disables it.
        list.performItemClick(list, 0, 0)
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        list.performItemClick(list, 1, 1)
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
    }

    @Test
    fun notNowFollowsNothing() {
        val dialog = openFromDeepLink()!!
        // Not now logs exit with success 0 and no num_items field, and sends no follow request.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { usage("exit").isNotEmpty() }
        assertEquals(0, usage("exit").single()["success"].asInt)
        assertNull(usage("exit").single()["num_items"])
        assertTrue(server.follows.isEmpty())
    }

    @Test
    fun onlyTheSectionNotYetFollowedIsOffered() {
        // With the topic already followed, only the user is offered, so the title uses the full
        // name "Grace Hopper" rather than "#Hardware and Grace", and the list has one row.
        FlipboardManager.instance.user.followSection(FlipboardManager.instance.user.getSectionById("auth/flipboard/curator/topic/hardware"), true, false, "test", null, null)
        val dialog = openFromDeepLink()!!
        assertEquals("Follow Grace Hopper?", org.robolectric.Shadows.shadowOf(dialog).title)
        assertEquals(1, dialog.listView.adapter.count)
    }

    @Test
    fun noDialogWhenBothAreFollowedOrTheLinkHasNoProperties() {
        val user = FlipboardManager.instance.user
        user.followSection(user.getSectionById("auth/flipboard/curator/topic/hardware"), true, false, "test", null, null)
        user.followSection(user.getSectionById("flipboard/user/2"), true, false, "test", null, null)
        // With both sections followed there is nothing to offer, so no dialog appears.
        assertNull(openFromDeepLink())
        // An intent with the same nav-from but none of the branch extras also shows no dialog.
        launch(SectionActivity::class.java, SectionActivity.getIntent(app, "local/saved", "branch_deep_link", null, null, null, false))
        assertNull(ShadowDialog.getLatestDialog())
    }
}
