/*
 * Helpers for Robolectric tests: they start the local content server at the app's configured URL,
 * wait for asynchronous work by idling the main looper, launch activities through their lifecycle
 * and read back the text a screen shows.
 */
package flipboard.testing

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.stubs.ContentServer
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

fun startServer(): ContentServer = ContentServer.start(app.getString(R.string.content_server_url))

/** Loads the signed-in user and their sections from the server. */
fun loadUser() {
    // If the load's callback never runs, idleUntil fails after its default 20 s.
    var done = false
    FlipboardManager.instance.user.load().subscribe { done = true }
    idleUntil { done }
}

/** Runs the main looper until the condition holds, while the server answers on its threads; else fails with [failure]'s text. */
fun idleUntil(timeoutMs: Long = 20_000, failure: () -> String = { "condition not met in $timeoutMs ms" }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling before each check lets callbacks queued on the main looper run first, and the
        // sleep leaves other threads time to post more.
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < end, failure)
        Thread.sleep(10)
    }
}

/**
 * setup() takes the activity through create, start, post-create, resume and visible.
 */
fun <A : Activity> launch(type: Class<A>, intent: Intent): ActivityController<A> =
        Robolectric.buildActivity(type, intent).setup()

/** The texts of the shown views under root, in layout order. */
fun shownTexts(root: View): List<String> = when {
    // An invisible or gone view drops its whole subtree, and an empty TextView adds nothing.
    root.visibility != View.VISIBLE -> emptyList()
    root is TextView -> listOf(root.text.toString()).filter { it.isNotEmpty() }
    root is ViewGroup -> (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) }
    else -> emptyList()
}
