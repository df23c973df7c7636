/*
 * Measures one on-screen stretch at a time and reports its length in milliseconds when it ends.
 */
package ads

import android.os.SystemClock

/** Times how long a view stays on screen: from the change that shows it to the next that hides it. */
class VisibilityTracker(private val listener: Listener) {
    interface Listener {
        fun onVisibilityEnded(visibleDuration: Long)
    }

    /**
     * Start time of the current stretch, or -1 while off screen.
     */
    private var visibleSince = -1L

    fun onPageScrollChanged(onScreen: Boolean) {
        // A repeated on-screen call keeps the first start time, and a repeated off-screen call
        // reports nothing.
        if (onScreen && visibleSince < 0) {
            visibleSince = SystemClock.elapsedRealtime()
        } else if (!onScreen && visibleSince >= 0) {
            // Uses elapsedRealtime, so clock changes don't skew the duration.
            listener.onVisibilityEnded(SystemClock.elapsedRealtime() - visibleSince)
            visibleSince = -1
        }
    }
}
