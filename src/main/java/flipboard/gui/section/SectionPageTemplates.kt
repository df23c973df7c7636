/*
 * Holds one shared "default" page template, which the feed compares items against to choose a
 * module layout.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate

object SectionPageTemplates {
    val default = SectionPageTemplate("default")
}
