package checks

import android.app.Activity

/** The checks the app runs each time a screen comes back to the front. */
fun runResumeChecks(activity: Activity) {
}
