/*
 * No-argument callback that calls performAction on the wrapped CommentaryView.
 */
package flipboard.gui.section.item

internal class PerformActionRunnable(private val view: CommentaryView) : () -> Unit {

    override fun invoke() {
        view.performAction()
    }
}
