/*
 * Handles the table-of-contents response for a section's feedback menu. It stops the loading
 * indicator and takes the first result, if there is one. It then stores the section's board id and
 * the result's version into shared Refs and builds the menu items through addSectionItems.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.Section
import ui.SectionUi
import kotlin.jvm.internal.Ref
import io.reactivex.rxjava3.functions.Consumer

internal class TocResponseHandler(
        private val ui: SectionUi,
        private val boardId: Ref.ObjectRef<String>,
        private val section: Section,
        private val version: Ref.IntRef,
        private val links: List<FeedSectionLink>,
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val selected: Set<FeedSectionLink>,
        private val original: Set<FeedSectionLink>,
        private val sections: Set<Section>,
        private val offTopic: Ref.BooleanRef,
        private val notInterested: Ref.BooleanRef
) : Consumer<Any> {

    override fun accept(response: Any) {
        handleTocResponse(response as BoardsResponse)
    }

    private fun handleTocResponse(response: BoardsResponse) {
        ui.setLoading(false)
        val toc: TocSection? = response.results.firstOrNull()

        // boardId comes from the section, not the response, so it is set even when results are
        // empty.
        boardId.element = section.boardId
        // A missing toc stores version -1, so an empty response leaves the last flag off.
        version.element = toc?.version ?: -1
        // The last argument is true only when both a version and a board id are known; for
        // example, toc version 3 with a null section.boardId gives false.
        FeedbackActions.addSectionItems(links, activity, ui, item, selected, original, sections, offTopic, notInterested, version.element != -1 && boardId.element != null)


    }
}
