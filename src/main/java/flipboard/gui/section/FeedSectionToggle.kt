package flipboard.gui.section

import flipboard.model.FeedSectionLink

internal class FeedSectionToggle(
        private val links: MutableSet<FeedSectionLink>,
        private val rootLink: FeedSectionLink
) : Function1<Boolean, Unit> {

    /**
     * True adds rootLink to links and false removes it; repeating either has no further effect on
     * the set.
     */
    override operator fun invoke(it: Boolean) {
        if (it) links.add(rootLink)
        else links.remove(rootLink)
    }
}
