/*
 * Two callbacks that each implementing view answers in its own way.
 */
package listeners

/** A feed view told when the feed attaches it and when scrolling brings it on (true) or off screen. */
interface VisibilityListener {
    fun onAttached()

    fun onPageScrollChanged(onScreen: Boolean): Boolean
}
