/*
 * Finds the activity that hosts a view and tints icons to suit the background and theme.
 */
package util

import android.content.ContextWrapper
import android.graphics.Color
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLChameleonImageView

/** The app screen that shows the view. */
fun findActivity(view: View): FlipboardActivity {
    var context = view.context
    // Unwraps contexts until it reaches the activity, so every non-activity context in the chain
    // must be a ContextWrapper.
    while (context !is FlipboardActivity) {
        context = (context as ContextWrapper).baseContext
    }
    return context
}

/** Tints the icon brand red when highlighted, else white over dark backgrounds or in the theme's text colour. */
fun applyInvertedTint(view: FLChameleonImageView, inverted: Boolean, highlight: Boolean) {
    // Highlight wins over inverted: with both true the icon is brand red.
    view.setColorFilter(when {
        highlight -> ContextColors.getColor(view.context, R.color.brand_red)
        inverted -> Color.WHITE
        else -> ContextColors.getAttrColor(view.context, R.attr.textPrimary)
    })
}
