package app.location

import android.view.View
import flipboard.activities.FlipboardActivity
import util.findActivity

object AutoPlayController {
    /** The app screen that shows the view. */
    fun activityOf(view: View): FlipboardActivity = findActivity(view)
}
