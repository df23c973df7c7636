package flipboard.gui.section

import extensions.parseHtml
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.BoardsResponse
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import ui.SectionUi
import kotlin.jvm.internal.Ref
import io.reactivex.rxjava3.functions.Consumer

internal class BoardLinkHandler<T>(
        private val ui: SectionUi,
        private val resLink: Ref.IntRef,
        private val instruction: Ref.ObjectRef<String>,
        private val fromLink: List<FeedSectionLink>,
        private val relatedLink: FeedSectionLink,
        private val f: FlipboardActivity,
        private val rootLink: MutableSet<Section>,
        private val sectionLink: MutableSet<FeedSectionLink>
) : Consumer<Any> {

    override fun accept(it: Any) {
        handleBoardsResponse(it as BoardsResponse)
    }

    /**
     * Clears the loading state before any result handling, so it is cleared even when no board
     * matches.
     */
    private fun handleBoardsResponse(it: BoardsResponse) {
        ui.setLoading(false)
        // Results without a board id or remoteid cannot be matched or edited, so they are dropped.
        val tocSections = it.results
                .filter {
                    !it.boardId.isNullOrEmpty() &&
                            it.remoteid.isNotEmpty()
                }

        // Only the board matching relatedLink is used; with no match, resLink and instruction keep
        // their previous values and nothing else happens.
        tocSections.firstOrNull{it.remoteid == relatedLink.remoteid }?.let {
            resLink.element = it.version
            instruction.element = it.boardId

            // Links absent from the board's subsections go through toggleLink; links already
            // present get a remove toast whose undo edits sectionLink.
            fromLink.forEach { link ->
                if (!it.subsections.any { it.remoteid == link.remoteid }) {
                    FeedbackActions.toggleLink(f, ui, rootLink, link)

                } else {
                    val msg = link.title
                    ui.addItem(FeedbackActions.showUndoToast(f, ui, parseHtml(msg), R.string.remove_button,
                            R.string.undo_button,
                            onToggle = FeedSectionToggle(sectionLink, link)))

                }
            }
        }

    }
}
