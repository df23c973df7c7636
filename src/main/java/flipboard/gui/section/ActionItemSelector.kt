/*
 * Toggles one feedback action row when tapped. It flips the container's selected state, recolors
 * the title, shows or hides the checkmark, and mirrors the new state into the shared selectedItems
 * set so the caller can read the chosen items later.
 */
package flipboard.gui.section

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.FeedbackActions.ActionItem
import ui.ActionItemViewHolder
import util.ContextColors

internal class ActionItemSelector(
        private val activity: FlipboardActivity,
        private val selectedItems: MutableSet<ActionItem>,
        private val actionItem: ActionItem
) : Function1<ActionItemViewHolder, Unit> {

    override operator fun invoke(viewHolder: ActionItemViewHolder) {
        viewHolder.container.isSelected = !viewHolder.container.isSelected
        val selected = viewHolder.container.isSelected
        // Selected rows use the brand red, and unselected rows go back to the theme's primary text
        // color.
        val color = if (selected) ContextColors.getColor(activity, R.color.brand_red) else ContextColors.getAttrColor(activity, R.attr.textPrimary)
        viewHolder.titleView.setTextColor(color)

        viewHolder.checkmark.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        if (selected) {
            selectedItems.add(actionItem)
        } else {
            selectedItems.remove(actionItem)
        }
    }
}
