/*
 * One method, recycle(), whose effect each implementer defines.
 */
package recycler

interface Recyclable {
    fun recycle()
}
