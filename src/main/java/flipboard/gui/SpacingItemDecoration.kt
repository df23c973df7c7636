/*
 * Gives each item view of a list its left and right gaps from its adapter position and the
 * adapter's item count.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Spaces a horizontal list: [spacing] between two items, [offset] before the first and after the last. */
class SpacingItemDecoration(private val spacing: Int, private val offset: Int = 0) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // With spacing 8, offset 16 and three items, the lefts are 16, 8, 8 and the rights 0, 0,
        // 16.
        outRect.left = if (position == 0) offset else spacing
        outRect.right = if (position == state.itemCount - 1) offset else 0
    }
}
