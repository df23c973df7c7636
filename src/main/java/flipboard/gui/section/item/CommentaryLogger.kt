/*
 * Logs a Commentary's type, id and author id through UsageTracker each time it is invoked.
 */
package flipboard.gui.section.item

import com.flipboard.data.models.Commentary

import flipboard.util.UsageTracker

internal object CommentaryLogger : (Commentary) -> Unit {
    override fun invoke(commentary: Commentary) {
        UsageTracker.logCommentary(commentary.type, commentary.id, commentary.authorid)
    }
}
