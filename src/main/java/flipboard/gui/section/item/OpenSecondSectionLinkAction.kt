package flipboard.gui.section.item

import commentary.SectionLinks

import com.flipboard.data.models.Commentary

internal class OpenSecondSectionLinkAction(
    private val commentary: Commentary,
    private val view: CommentaryView
) : () -> Unit {

    override fun invoke() {
        // Nothing opens when sectionLinks is null or SectionLinks.second returns null.
        commentary.sectionLinks?.let { links ->
            SectionLinks.second(links)?.let { view.openSectionLink(it) }
        }
    }
}
