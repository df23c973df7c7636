package app.location

import android.content.Context
import android.view.View
import flipboard.activities.FlipboardActivity
import util.findActivity

object AutoPlayController {
    /** The app screen that shows the view. */
    fun activityOf(view: View): FlipboardActivity = findActivity(view)

    /** The context of the screen that shows the view. */
    @JvmStatic
    fun contextOf(view: View): Context = view.context
}
