/*
 * Colours a media view's background as a placeholder, using a colour resource resolved through the
 * view's own context.
 */
package media

import flipboard.core.R
import flipboard.gui.FLMediaView
import util.ContextColors

object MediaViewHelper {
    /** Prepares the view for its image: with a placeholder, a plain colour shows until the image comes. */
    @JvmStatic
    fun setup(view: FLMediaView, placeholder: Boolean) {
        // Otherwise the background is left untouched.
        if (placeholder) {
            view.setBackgroundColor(ContextColors.getColor(view.context, R.color.gray_dark))
        }
    }
}
