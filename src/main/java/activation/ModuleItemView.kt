/*
 * An interface for feed modules that switch between active and inactive.
 */
package activation

/** A feed module that is told when it becomes active (shown) or not; returns the state it took. */
interface ModuleItemView {
    fun setActive(active: Boolean): Boolean
}
