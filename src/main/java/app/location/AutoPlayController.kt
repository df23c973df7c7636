package app.location

import android.content.Context
import android.view.View

object AutoPlayController {
    /** The context of the screen that shows the view. */
    @JvmStatic
    fun contextOf(view: View): Context = view.context
}
