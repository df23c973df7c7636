package flipboard.gui.section

import flipboard.model.FeedSectionLink

internal class FeedSectionToggle(
        private val links: MutableSet<FeedSectionLink>,
        private val link: FeedSectionLink
) : Function1<Boolean, Unit> {

    /**
     * True adds link to links and false removes it; repeating either has no further effect on
     * the set.
     */
    override operator fun invoke(add: Boolean) {
        if (add) links.add(link)
        else links.remove(link)
    }
}
