/*
 * Counts whole seconds of activity on the main thread and reports the elapsed milliseconds to its
 * listener.
 */
package app.location

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

/** While active, tells its listener each second how long it has been active. */
class AutoPlayHandler(private val listener: Listener) {
    interface Listener {
        fun onPlaybackTime(playTimeMs: Long)
    }

    private var ticks: Disposable? = null

    fun setActive(active: Boolean) {
        // The old timer is always disposed first, so setting active twice restarts the count from
        // zero.
        ticks?.dispose()
        // The interval's first tick is 0, after one second, so it reports (0 + 1) * 1000 = 1000
        // ms.
        ticks = if (active) Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe { listener.onPlaybackTime((it + 1) * 1000) } else null
    }
}
