package flipboard.gui.section.item

import androidx.compose.ui.graphics.drawscope.ContentDrawScope

import androidx.compose.runtime.MutableState

internal class DrawWithContentAction(val visible: MutableState<Boolean>) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        // The content is drawn only while the overlay state reads visible.
        if (CommentaryView.isOverlayVisible(visible)) {
            scope.drawContent()
        }
    }
}
