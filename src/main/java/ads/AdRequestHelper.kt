/*
 * Sends the VAST tracking pings for the quartiles a video ad has played through. Which events were
 * already sent is kept in the caller's flag array, so repeated calls with growing play time send
 * each event once.
 */
package ads

import flipboard.model.AdMetricValues
import flipboard.service.AdTracking
import vast.Vast

/** Reports a video ad's progress to the ad server. */
object AdRequestHelper {
    /** The VAST events, in trackingFlags' order, with the share of the video that reaches each. */
    private val EVENTS = listOf("start" to 0.0, "firstQuartile" to 0.25, "midpoint" to 0.5, "thirdQuartile" to 0.75, "complete" to 1.0)

    /** Calls the URLs of each VAST event that [duration] ms of play reached and trackingFlags doesn't mark sent, and marks it. */
    fun requestAd(duration: Int, metricValues: AdMetricValues?, vast: Vast?, trackingFlags: BooleanArray, isOnScreen: Boolean, atEndOfActivity: Boolean) {
        // Without a VAST document nothing is sent and no flag changes.
        vast ?: return
        EVENTS.forEachIndexed { i, (event, share) ->
            if (!trackingFlags[i] && duration >= vast.durationMs * share) {
                // The flag is set before the URLs are called, so a later call never sends this
                // event again.
                trackingFlags[i] = true
                vast.tracking[event]?.forEach { AdTracking.trackUrl(it, null, false, false) }
            }
        }
    }
}
