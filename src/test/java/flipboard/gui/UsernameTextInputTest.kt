/*
 * Drives UsernameTextInput's check of a typed name: local rules first, then a debounced request to
 * the content server whose answer sets the error or helper text. RxJava's computation scheduler is
 * routed to a TestScheduler, so the debounce fires only when pause advances it 500 ms. Replies
 * still arrive asynchronously, hence idleUntil. states records hasValidInput at every
 * onStateChanged, and server.usernameChecks lists the names sent for checking. tearDown resets the
 * plugins, so later tests get the real scheduler.
 */
package flipboard.gui

import android.view.View
import android.widget.EditText
import androidx.appcompat.view.ContextThemeWrapper
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.stubs.ContentServer
import flipboard.testing.app
import flipboard.testing.idleUntil
import flipboard.testing.loadUser
import flipboard.testing.startServer
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UsernameTextInputTest {
    private lateinit var server: ContentServer
    private val clock = TestScheduler()
    private lateinit var field: UsernameTextInput
    /** hasValidInput at each onStateChanged. */
    private val states = mutableListOf<Boolean>()

    @Before
    fun setUp() {
        server = startServer()
        loadUser()
        // Set before the field is created and inflated, so any timer it sets up runs on clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // As a layout inflates it: built with its attributes, the edit text added, then onFinishInflate.
        val context = ContextThemeWrapper(app, R.style.AppTheme)
        field = UsernameTextInput(context, Robolectric.buildAttributeSet().build())
        field.addView(EditText(context))
        // Called through reflection because onFinishInflate is protected on View.
        View::class.java.getDeclaredMethod("onFinishInflate").apply { isAccessible = true }.invoke(field)
        field.onStateChanged = { states.add(field.hasValidInput) }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        server.stop()
    }

    private fun type(text: String) = field.editText!!.setText(text)

    /** The user stops typing for the debounce time. */
    private fun pause() = clock.advanceTimeBy(500, TimeUnit.MILLISECONDS)

    private fun shows(id: Int, valid: Boolean) {
        // An error takes precedence over the helper text; whichever is shown is compared as a
        // string with the resource.
        assertEquals(app.getString(id), (field.error ?: field.helperText).toString())
        assertEquals(valid, field.hasValidInput)
    }

    @Test
    fun typedNamesShowTheServersAnswer() {
        // Right after typing, the field shows "checking" and is invalid; after the pause the
        // server answers "available". states then reads false, true for newname and false, false
        // for the taken "grace".
        type("newname")
        shows(R.string.fl_account_username_status_checking, false)
        pause()
        idleUntil { field.hasValidInput }
        shows(R.string.fl_account_username_status_available, true)
        type("grace")
        pause()
        idleUntil { field.error != null }
        shows(R.string.fl_account_reason_taken, false)
        assertEquals(listOf("newname", "grace"), server.usernameChecks)
        assertEquals(listOf(false, true, false, false), states)
    }

    @Test
    fun localRulesComeFirstAndOnlyWellFormedNamesAreAsked() {
        // Empty, 2 characters, 16 characters and a name with a space all fail locally and are
        // never sent, so usernameChecks stays empty until "ada".
        for ((text, id) in listOf("" to R.string.fl_account_reason_required, "ab" to R.string.fl_account_reason_too_short,
                "a234567890123456" to R.string.fl_account_reason_too_long, "new name" to R.string.fl_account_reason_invalid_characters)) {
            type(text)
            pause()
            shows(id, false)
        }
        type("")
        // Allowing empty input makes the empty field valid, shows "optional" and reports the
        // change through onStateChanged.
        field.allowEmptyInput = true
        shows(R.string.optional, true)
        assertEquals(true, states.last())
        // The user's own name is fine before and after the server calls it taken.
        type("ada")
        shows(R.string.fl_account_username_status_current, true)
        pause()
        // Waits until the request for "ada" is recorded and its answer has been reported, before
        // checking that the current-name text still stands.
        idleUntil { server.usernameChecks.isNotEmpty() && states.size == 8 }
        shows(R.string.fl_account_username_status_current, true)
        assertEquals(listOf("ada"), server.usernameChecks)
    }

    @Test
    fun answerForEarlierTextDoesNotCount() {
        // The 300 ms reply delay keeps the check for "newname" in flight while "new_name" is
        // typed.
        server.delayMs = 300
        type("newname")
        pause()
        type("new_name")
        idleUntil { server.usernameChecks.size == 1 }
        // The answer for "newname" is dropped by the time "new_name"'s answer comes.
        pause()
        idleUntil { field.hasValidInput }
        shows(R.string.fl_account_username_status_available, true)
        // false for checking newname, false for checking new_name, then true once new_name's
        // answer arrives; the earlier answer adds no entry that marks the field valid.
        assertEquals(listOf(false, false, true), states)
    }
}
