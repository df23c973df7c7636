/*
 * Adds follow and share entries for one section to a switcher options menu. Each entry's action
 * runs when tapped and then calls onDone, so the caller learns that an entry was used.
 */
package menus

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.SwitcherOptionsMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object SectionMenus {
    /** Follow or unfollow a followable section, and share it, as asked. */
    fun addSectionItems(menu: SwitcherOptionsMenu, activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String,
                        showFollow: Boolean, showShare: Boolean, onDone: () -> Unit) {
        if (showFollow && section.isFollowable) {
            // The follow state is read once, when the menu is built, so the label and the action
            // agree even if the state changes before the tap.
            val follow = !section.isFollowed
            menu.addItem(activity.getString(if (follow) R.string.social_button_follow else R.string.unfollow_button)) {
                FlipboardManager.instance.user.followSection(section, follow, true, navFrom, null, null)
                onDone()
            }
        }
        if (showShare) {
            menu.addItem(activity.getString(R.string.share_button)) {
                // Only the section title is shared, as plain text, and the chooser gets no title.
                val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, section.title)
                activity.startActivity(Intent.createChooser(share, null))
                onDone()
            }
        }
    }
}
