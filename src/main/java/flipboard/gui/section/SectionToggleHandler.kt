/*
 * Adds section to sections on true and removes it on false, and repeating either call leaves the
 * set unchanged.
 */
package flipboard.gui.section

import flipboard.service.Section

internal class SectionToggleHandler(
        private val sections: MutableSet<Section>,
        private val section: Section
) : Function1<Boolean, Unit> {

    override operator fun invoke(add: Boolean) {
        if (add) sections.add(section)
        else sections.remove(section)
    }
}
