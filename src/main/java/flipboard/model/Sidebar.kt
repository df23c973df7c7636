package flipboard.model

/** A titled group of sections that the content server shows beside a section. */
class SidebarGroup(val title: String?, val usageType: String?, val items: List<FeedItem>)

/** A count about a section, such as its followers. */
class Metric(val type: String, val value: String?, val displayName: String?)

/** The commentary on an item: here, the metrics of the profile or magazine it stands for. */
class CommentaryResult<T>(val profileMetrics: List<Metric>?)
