package flipboard.model

/** A topic the content server offers to follow. */
class TopicInfo(val remoteid: String, val title: String)
