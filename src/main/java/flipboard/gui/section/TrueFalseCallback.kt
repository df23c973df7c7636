package flipboard.gui.section

import ui.ActionItemViewHolder

internal class TrueFalseCallback(
        private val eliminator: (Boolean, Boolean) -> Unit
) : Function1<ActionItemViewHolder, Unit> {

    /**
     * Always calls eliminator with (true, false), whatever view holder is tapped.
     */
    override operator fun invoke(it: ActionItemViewHolder) {
        eliminator(true, false)
    }
}
