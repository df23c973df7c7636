/*
 * get returns the wrapped value, or null when none was given.
 */
package flipboard.util

/** A value that may be missing, for streams, which carry no nulls. */
class Optional<T : Any>(private val value: T?) {
    fun get(): T? = value
}
