/*
 * Holds a check on sections, by their local flag and feed type.
 */
package flipboard.io

import flipboard.service.Section

object SectionTypes {
    /** Local sections and single URLs have no options of their own. */
    fun isHidden(section: Section): Boolean = section.isLocalOnly || section.feedType == "singleurl"
}
