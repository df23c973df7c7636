/*
 * Helpers for ad modules: a setting that decides whether MRAID ads show an overflow button, and
 * opening an item's more menu from the layout.
 */
package app.boards

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.MoreMenuTarget
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.NavigationContext
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Stateless helpers, reached through the object.
 */
object BoardsHelper {
    /** Whether MRAID ads show their overflow button: the "mraid_enabled" setting, on unless turned off. */
    fun isMraidEnabled(): Boolean = FlipboardManager.instance.sharedPreferences.getBoolean("mraid_enabled", true)

    /** Opens the item's more menu. */
    fun showOverflow(activity: FlipboardActivity, section: Section?, item: FeedItem, view: View) {
        // The early return inside the argument list means that a null section opens nothing. The
        // menu is opened with "layout" as its navigation source.
        SectionNavigator.openMoreMenu(NavigationContext(activity, section ?: return, "layout"), MoreMenuTarget.Params(item, view, false))
    }
}
