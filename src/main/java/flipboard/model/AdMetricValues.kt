package flipboard.model

/** The URLs an ad's metrics are sent to, each for one event. */
class AdMetricValues {
    var viewed: String? = null
    var tap_to_expand: String? = null
    var collapse: String? = null
    var impression: String? = null
}
