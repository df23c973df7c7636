/*
 * Shows a pull-to-refresh arrow and label that flip between two states. `setWillRefresh` rotates
 * the arrow by half a turn and swaps the label text whenever the state actually changes.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView

class PullToRefreshPage(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private val arrowView: View by bindView(this, R.id.pull_to_refresh_arrow)
    private var willRefresh = false

    /**
     * Callers may replace these text ids. A new id appears only on the next state change.
     */
    var stateNotOverFlipTextId = R.string.flip_down_to_refresh
    var stateOverFlipTextId = R.string.release_to_refresh

    val textView: FLTextView by bindView(this, R.id.pull_to_refresh_text)

    fun setWillRefresh(willRefresh: Boolean) {
        // The early return matters because `rotationBy` is relative. Skipping duplicate calls
        // keeps each true/false pair returning the arrow to its starting angle.
        if (willRefresh == this.willRefresh) {
            return
        }

        this.willRefresh = willRefresh
        if (willRefresh) {
            arrowView.animate().rotationBy(180f).setDuration(300).start()
            textView.setText(stateOverFlipTextId)
        } else {
            arrowView.animate().rotationBy(-180f).setDuration(300).start()
            textView.setText(stateNotOverFlipTextId)
        }
    }
}
