package flipboard.gui.section.item

/** How a discovery module lays out its tiles. */
enum class ModuleLayout { CAROUSEL, GRID }
