/*
 * A text view that labels pinned items.
 */
package com.flipboard.ui.core.tag

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import flipboard.core.R
import flipboard.gui.FLTextView

/** The tag on an item pinned to the top of its section. */
class PinnedItemTag(context: Context, attrs: AttributeSet?) : FLTextView(context, attrs) {
    /**
     * The tag's text, white color and background are fixed here and override any set from XML
     * attributes.
     */
    init {
        setText(R.string.pinned_tag)
        setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.tag_background)
    }
}
