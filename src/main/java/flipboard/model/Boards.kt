package flipboard.model

/** The content server's answer about a section's board: the board, or none. */
class BoardsResponse(val results: List<TocSection>)

/** A board (a table of contents) or a topic's own contents: its sources, at a version. */
class TocSection(val boardId: String?, val remoteid: String, val version: Int, val subsections: List<TopicInfo>, val description: String?)

/** One source of a board. */
class TopicInfo(val remoteid: String, val feedType: String?, val title: String?, val service: String?)
