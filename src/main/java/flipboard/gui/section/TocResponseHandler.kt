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

internal class TocResponseHandler<T>(
        private val ui: SectionUi,
        private val linkedToc: Ref.ObjectRef<String>,
        private val f: Section,
        private val resLink: Ref.IntRef,
        private val fromLink: List<FeedSectionLink>,
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val selectedItem: Set<FeedSectionLink>,
        private val originalActionItem : Set<FeedSectionLink>,
        private val sectionLink: Set<Section>,
        private val linkToC: Ref.BooleanRef,
        private val tocVersion: Ref.BooleanRef
) : Consumer<Any> {

    override fun accept(it: Any) {
        handleTocResponse(it as BoardsResponse)
    }

    private fun handleTocResponse(it: BoardsResponse) {
        ui.setLoading(false)
        // Only the first result counts; empty results leave toc null.
        val toc: TocSection? = it.results.firstOrNull()

        linkedToc.element = f.boardId
        // A missing toc stores version -1, so an empty response leaves the last flag off.
        resLink.element = toc?.version ?: -1
        // The final flag is true only when the version is not -1 and the section has a board id.
        FeedbackActions.addSectionItems(fromLink, activity, ui, item, selectedItem, originalActionItem, sectionLink, linkToC, tocVersion, resLink.element != -1 && linkedToc.element != null)


    }
}
