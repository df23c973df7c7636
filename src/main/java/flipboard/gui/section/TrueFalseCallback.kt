package flipboard.gui.section

import ui.ActionItemViewHolder

internal class TrueFalseCallback(
        private val setFlags: (Boolean, Boolean) -> Unit
) : Function1<ActionItemViewHolder, Unit> {

    /**
     * Always calls setFlags with (true, false), whatever view holder is tapped.
     */
    override operator fun invoke(viewHolder: ActionItemViewHolder) {
        setFlags(true, false)
    }
}
