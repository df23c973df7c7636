/*
 * Runs a one-second tick on the main looper while active; each tick schedules the next.
 */
package utils

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** While active, tells the listener every second how long it has been active. */
class PlaybackHelper(private val listener: Listener) {
    private val handler = Handler(Looper.getMainLooper())
    private var activeSince = 0L
    /**
     * Each tick reports the time since the latest activation and queues the next one: activated at
     * 5000 ms, the first tick reports about 1000.
     */
    private val tick: Runnable = Runnable {
        listener.onTick(SystemClock.elapsedRealtime() - activeSince)
        tickLater()
    }

    private fun tickLater() = handler.postDelayed(tick, 1000)

    fun setActive(active: Boolean) {
        // Clearing first means repeated activation never runs two tick chains, and turning
        // inactive stops the chain.
        handler.removeCallbacks(tick)
        if (active) {
            activeSince = SystemClock.elapsedRealtime()
            tickLater()
        }
    }

    interface Listener {
        fun onTick(elapsedTime: Long)

        /** Returns whether the ticks run. */
        fun setPlaybackActive(active: Boolean): Boolean
    }
}
