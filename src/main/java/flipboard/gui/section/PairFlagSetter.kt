/*
 * Writes two booleans into shared Ref holders, so one callback can update flags that other
 * handlers also capture.
 */
package flipboard.gui.section

import kotlin.jvm.internal.Ref

internal class PairFlagSetter(
        private val firstFlag: Ref.BooleanRef,
        private val secondFlag: Ref.BooleanRef
) : Function2<Boolean, Boolean, Unit> {

    override operator fun invoke(first: Boolean, second: Boolean) {
        firstFlag.element = first
        secondFlag.element = second
    }
}
