package app.location

import android.content.Context
import android.view.View
import flipboard.activities.FlipboardActivity
import util.findActivity

/** Starts and stops the autoplay of the screen that shows a view. */
class AutoPlayController private constructor(private val activity: FlipboardActivity) {
    /**
     * Both calls go straight to the activity, so every controller for views on one screen drives
     * the same autoplay.
     */
    fun start(muted: Boolean, restart: Boolean) = activity.startAutoPlay(muted, restart)

    fun stop() = activity.stopAutoPlay()

    companion object {
        // Finds the view's activity first. This throws or fails as findActivity does when the view
        // has no FlipboardActivity.
        fun of(view: View) = AutoPlayController(activityOf(view))

        /** The app screen that shows the view. */
        fun activityOf(view: View): FlipboardActivity = findActivity(view)

        /** The context of the screen that shows the view. */
        @JvmStatic
        fun contextOf(view: View): Context = view.context
    }
}
