package flipboard.gui.section.item

import k0.k1_2

import v1.g0_2

internal class TextLayoutResultHandler(
    val textSize: k1_2<CommentaryView.TextSize>,
    val overflow: k1_2<Boolean>
) : (g0_2) -> Unit {

    override fun invoke(textLayoutResult: g0_2) {
        if (textLayoutResult.e()) {
            val sizeDown = CommentaryView.getTextSize(textSize).sizeDown
            // When e() holds, text shrinks one step per layout pass. Once sizeDown returns the
            // same size, shrinking stops and the overlay is shown.
            if (CommentaryView.getTextSize(textSize) == sizeDown) {
                CommentaryView.setOverlayVisible(overflow, true)
            } else {
                CommentaryView.setTextSize(textSize, sizeDown)
            }
        } else {
            CommentaryView.setOverlayVisible(overflow, true)
        }
    }
}
