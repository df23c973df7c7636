/*
 * Runs the location checks every time a screen resumes, in this order: revoking permission if
 * needed, then starting updates, then the prompt.
 */
package checks

import android.app.Activity
import app.location.LocalTopicHelper
import flipboard.activities.FlipboardActivity

/**
 * The checks the app runs each time a screen comes back to the front: a revoked location
 * permission is noted, location updates keep the cached location fresh (they stop when the
 * screen pauses), and the local-topics prompt shows when it is due.
 */
fun runResumeChecks(activity: Activity) {
    // This precedes startLocationUpdates, so updates start after the permission state has been
    // checked.
    LocalTopicHelper.revokeLocationPermissionIfNeeded(activity)
    LocalTopicHelper.startLocationUpdates(activity)
    // Only app screens get the prompt, and their page name is used as its navigation source.
    if (activity is FlipboardActivity) {
        LocalTopicHelper.showLocationPrompt(activity, activity.getPageName())
    }
}
