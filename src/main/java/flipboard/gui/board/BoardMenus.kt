/*
 * Fills the section switcher's options menu with board and magazine actions; each row, when
 * tapped, starts its work and then calls onDone.
 */
package flipboard.gui.board

import boards.BoardActions
import extensions.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.SwitcherOptionsMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import toast.Toaster
import util.StringFormatter
import utils.openMagazineInvite

object BoardMenus {
    /** One item per board of the user's: adds the section to that board, at the board's version. */
    fun addBoardItems(menu: SwitcherOptionsMenu, activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String, onDone: () -> Unit) {
        val sectionService = FlipboardManager.instance.sectionService
        // Only sections marked isToc count as boards, and each one gets a row, in the user's
        // section order.
        FlipboardManager.instance.user.sections.filter { it.isToc }.forEach { board ->
            menu.addItem(StringFormatter.format(activity.getString(R.string.add_to_board_format), board.title)) {
                // The board is fetched first so that the add carries the version of the first
                // result; an empty result makes first() throw, which lands in the error branch.
                sectionService.getBoards(board)
                        .flatMap { sectionService.getContentGuideApi().addBoardSource(board.sectionId, section.remoteId, it.results.first().version) }
                        .observeOnMain()
                        .subscribe({
                            // The last argument is 1 on success and 0 on failure.
                            BoardActions.trackEdit(board, UsageEvent.EventDataType.edit_sources, method, navFrom, 1)
                            Toaster.showToast(activity, R.string.done_button)
                        }, {
                            BoardActions.trackEdit(board, UsageEvent.EventDataType.edit_sources, method, navFrom, 0)
                            Toaster.showToast(activity, R.string.edit_magazine_error_message)
                        })
                // onDone runs as soon as the request starts, so the toast can appear after the
                // menu is gone.
                onDone()
            }
        }
    }

    /** For a magazine the user may flip into: invite contributors. */
    fun addMagazineItems(menu: SwitcherOptionsMenu, activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String, onDone: () -> Unit) {
        // The row is added only when the user can edit the section's magazine target.
        if (FlipboardManager.instance.user.canEdit(section.sectionMeta.magazineTarget)) {
            menu.addItem(activity.getString(R.string.add_contributors_title)) {
                openMagazineInvite(activity, section.remoteId, navFrom)
                onDone()
            }
        }
    }
}
