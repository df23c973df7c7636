package impressions

/** A feed view that logs its own impressions when shown. */
interface ImpressionLogger {
    fun logImpression() {}
}
