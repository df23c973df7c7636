/*
 * One call per change tells a page whether the carousel is showing it.
 */
package flipboard.gui.section

/** A carousel page, told when it comes into view and leaves it. */
interface CarouselItem {
    fun setCarouselPageActive(active: Boolean)
}
