/*
 * Shows a fixed hint text whose colour follows the inverted flag.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import flipboard.core.R
import flipboard.gui.FLTextView
import util.ContextColors

/** The "add a comment" box under an item's caption. */
class CommentBoxDecorationView(context: Context, attrs: AttributeSet?) : FLTextView(context, attrs) {
    init {
        setText(R.string.comment_box_hint)
    }

    override fun setInverted(inverted: Boolean) {
        super.setInverted(inverted)
        // The text is white on inverted backgrounds; otherwise it takes the theme's textPrimary
        // attribute, looked up on each change.
        setTextColor(if (inverted) Color.WHITE else ContextColors.getAttrColor(context, R.attr.textPrimary))
    }
}
