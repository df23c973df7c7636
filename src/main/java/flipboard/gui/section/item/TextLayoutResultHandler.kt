package flipboard.gui.section.item

import androidx.compose.runtime.MutableState

import androidx.compose.ui.text.TextLayoutResult

internal class TextLayoutResultHandler(
    val textSize: MutableState<CommentaryView.TextSize>,
    val visible: MutableState<Boolean>
) : (TextLayoutResult) -> Unit {

    override fun invoke(textLayoutResult: TextLayoutResult) {
        if (textLayoutResult.hasVisualOverflow) {
            val sizeDown = CommentaryView.getTextSize(textSize).sizeDown
            // When the text overflows, text shrinks one step per layout pass. Once sizeDown returns the
            // same size, shrinking stops and the overlay is shown.
            if (CommentaryView.getTextSize(textSize) == sizeDown) {
                CommentaryView.setOverlayVisible(visible, true)
            } else {
                CommentaryView.setTextSize(textSize, sizeDown)
            }
        } else {
            CommentaryView.setOverlayVisible(visible, true)
        }
    }
}
