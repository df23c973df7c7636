package flipboard.gui.section

import kotlin.jvm.internal.Ref

internal class PairFlagSetter(
        private val tocVersion: Ref.BooleanRef,
        private val linkToC: Ref.BooleanRef
) : Function2<Boolean, Boolean, Unit> {

    /**
     * Writes both flags into the shared refs so the caller can read them after the callback
     * returns.
     */
    override operator fun invoke(a1: Boolean, a2: Boolean) {
        tocVersion.element = a1
        linkToC.element = a2
    }
}
