/*
 * Wraps one author link and opens it through ContentDetailLauncher; forLink is the only way to
 * make one.
 */
package flipboard.gui.section

import android.content.Context
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedSectionLink

/** Opens an author's profile, from their author link. */
class UserNavigator private constructor(private val link: FeedSectionLink) {
    /**
     * The context is cast to FlipboardActivity, so it must be one.
     */
    fun open(context: Context, navFrom: String) = ContentDetailLauncher.fromLink(link).open(context as FlipboardActivity, navFrom)

    companion object {
        @JvmStatic
        fun forLink(link: FeedSectionLink) = UserNavigator(link)
    }
}
