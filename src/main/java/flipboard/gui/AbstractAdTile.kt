/*
 * Base for feed ad tiles that measure and place their children by hand; the static helpers place a
 * measured child against a left or right edge.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/** A feed tile that lays out an ad and its overflow button itself. */
abstract class AbstractAdTile(context: Context) : ViewGroup(context) {

    /** Measures the overflow button within the space offered. */
    fun measureOverflowView(view: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both sizes become AT_MOST, so the button takes its natural size but never more than the
        // tile offers, even when the tile's own spec is EXACTLY.
        view.measure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST)
        )
    }

    companion object {
        /** Lays the view out at its measured size from top, at left (START) or ending at right (END). */
        fun layoutCenter(view: View, top: Int, left: Int, right: Int, gravity: Int) {
            // Any gravity other than END aligns to the left edge; a 40px-wide view with left 0,
            // right 300 and END is placed at x 260.
            val x = if (gravity == Gravity.END) right - view.measuredWidth else left
            view.layout(x, top, x + view.measuredWidth, top + view.measuredHeight)
        }

        /** Lays the view out at its measured size ending at bottom, at left (START) or ending at right (END). */
        fun layoutEnd(view: View, bottom: Int, left: Int, right: Int, gravity: Int) {
            layoutCenter(view, bottom - view.measuredHeight, left, right, gravity)
        }
    }
}
