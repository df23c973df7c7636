/*
 * Mentioned users in commentaries, and index access to section links.
 */
package commentary

import flipboard.model.FeedSectionLink

/** A user a commentary names, whose profile its name opens. */
class Mention(val userid: String, val name: String)

object SectionLinks {
    /**
     * Returns null when the list is empty, and second returns null with fewer than two links.
     */
    fun first(links: List<FeedSectionLink>) = links.getOrNull(0)

    fun second(links: List<FeedSectionLink>) = links.getOrNull(1)
}
