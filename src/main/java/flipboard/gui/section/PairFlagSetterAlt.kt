package flipboard.gui.section

import kotlin.jvm.internal.Ref

internal class PairFlagSetterAlt(
        private val firstFlag: Ref.BooleanRef,
        private val secondFlag: Ref.BooleanRef
) : Function2<Boolean, Boolean, Unit> {

    /**
     * Stores both values in the shared refs for the caller to read after the callback returns.
     */
    override operator fun invoke(first: Boolean, second: Boolean) {
        firstFlag.element = first
        secondFlag.element = second
    }
}
