package flipboard.model

/** How a feed's page lays out its items, by name. */
data class SectionPageTemplate(val name: String)
