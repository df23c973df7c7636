package flipboard.gui.section

import kotlin.jvm.internal.Ref

internal class PairFlagSetterAlt(
        private val tocVersionInfo: Ref.BooleanRef,
        private val linkToC: Ref.BooleanRef
) : Function2<Boolean, Boolean, Unit> {

    /**
     * Stores both values in the shared refs for the caller to read after the callback returns.
     */
    override operator fun invoke(a1: Boolean, a2: Boolean) {
        tocVersionInfo.element = a1
        linkToC.element = a2
    }
}
