/*
 * Wraps a PopupMenu: items are added in order, each running its callback on a tap, and show() then
 * opens the menu.
 */
package flipboard.gui

import android.view.View
import android.widget.PopupMenu
import flipboard.activities.FlipboardActivity

/** The section switcher's options, in a menu under the options button. */
class SwitcherOptionsMenu(activity: FlipboardActivity, anchor: View) {
    private val popup = PopupMenu(activity, anchor)

    fun addItem(title: String, onClick: () -> Unit) {
        // Item ids follow the count so far (0, 1, 2 …); returning true marks the tap as handled.
        popup.menu.add(0, popup.menu.size(), 0, title).setOnMenuItemClickListener {
            onClick()
            true
        }
    }

    fun show() = popup.show()
}
