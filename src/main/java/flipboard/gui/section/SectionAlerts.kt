/*
 * A process-wide bus of section messages. Each screen that binds a parent view shows every posted
 * message there as a long snackbar.
 */
package flipboard.gui.section

import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.util.EventBus
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

/** Messages about sections, shown at the bottom of the screen that binds them. */
object SectionAlerts {
    /**
     * A single shared bus, so every screen bound at that moment receives a message that is posted
     * to it.
     */
    val alerts = EventBus<String>()

    /**
     * Messages are moved to the main thread before a snackbar is shown. The caller keeps the
     * returned Disposable and disposes it to stop showing messages.
     */
    fun bind(activity: FlipboardActivity, parent: ViewGroup): Disposable = alerts.events()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { message -> Snackbar.make(parent, message, Snackbar.LENGTH_LONG).show() }
}
