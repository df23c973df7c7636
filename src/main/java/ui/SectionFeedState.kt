/*
 * Every map is mutable and keyed by Section, so lookups depend on how Section compares.
 */
package ui

import flipboard.gui.section.SectionViewState
import flipboard.service.Section

/** What a feed screen keeps per section across configuration changes. */
interface SectionFeedState {
    val sectionStates: MutableMap<Section, SectionViewState>
    var navFrom: String
    var dialogShown: Boolean
    val followFlags: MutableMap<Section, Boolean>
    val sectionLabels: MutableMap<Section, String>
}
