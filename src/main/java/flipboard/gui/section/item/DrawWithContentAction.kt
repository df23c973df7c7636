package flipboard.gui.section.item

import c1.c_2

import k0.k1_2

internal class DrawWithContentAction(val visible: k1_2<Boolean>) : (c_2) -> Unit {
    override fun invoke(drawWithContent: c_2) {
        // m1 is called only while the overlay state reads visible.
        if (CommentaryView.isOverlayVisible(visible)) {
            drawWithContent.m1()
        }
    }
}
