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

internal class BoardLinkHandler(
        private val ui: SectionUi,
        private val version: Ref.IntRef,
        private val boardId: Ref.ObjectRef<String>,
        private val links: List<FeedSectionLink>,
        private val boardLink: FeedSectionLink,
        private val activity: FlipboardActivity,
        private val added: MutableSet<Section>,
        private val removed: MutableSet<FeedSectionLink>
) : Consumer<Any> {

    override fun accept(response: Any) {
        handleBoardsResponse(response as BoardsResponse)
    }

    /**
     * Clears the loading state before any result handling, so it is cleared even when no board
     * matches.
     */
    private fun handleBoardsResponse(response: BoardsResponse) {
        ui.setLoading(false)
        // Results without a board id or remoteid cannot be matched or edited, so they are dropped.
        val boards = response.results
                .filter {
                    !it.boardId.isNullOrEmpty() &&
                            it.remoteid.isNotEmpty()
                }

        // Only the board matching boardLink is used; with no match, version and boardId keep
        // their previous values and nothing else happens.
        boards.firstOrNull{it.remoteid == boardLink.remoteid }?.let {
            version.element = it.version
            boardId.element = it.boardId

            // Links absent from the board's subsections go through toggleLink; links already
            // present get a remove toast whose undo edits removed.
            links.forEach { link ->
                if (!it.subsections.any { it.remoteid == link.remoteid }) {
                    FeedbackActions.toggleLink(activity, ui, added, link)

                } else {
                    ui.addItem(FeedbackActions.showUndoToast(activity, ui, parseHtml(link.title), R.string.remove_button,
                            R.string.undo_button,
                            onToggle = FeedSectionToggle(removed, link)))

                }
            }
        }

    }
}
