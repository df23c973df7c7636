package flipboard.gui.section

import flipboard.service.Section

internal class SectionToggleHandler(
        private val sections: MutableSet<Section>,
        private val section: Section
) : Function1<Boolean, Unit> {

    /**
     * True adds the section and false removes it; repeated calls leave the set unchanged.
     */
    override operator fun invoke(it: Boolean) {
        if (it) sections.add(section)
        else sections.remove(section)
    }
}
