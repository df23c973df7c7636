/*
 * Given a selected Mention, asks the CommentaryView to open it together with the Commentary
 * captured at construction.
 */
package flipboard.gui.section.item

import commentary.Mention

import com.flipboard.data.models.Commentary

internal class MentionSelectedAction(
    private val view: CommentaryView,
    private val commentary: Commentary
) : (Mention) -> Unit {

    override fun invoke(selectedMention: Mention) {
        view.openMention(commentary, selectedMention)
    }
}
