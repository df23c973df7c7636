/*
 * Models two server replies: a content guide, as titled groups of sections, and a magazine's
 * contributor list, each contributor carrying author details and section links. All are plain
 * classes filled through their constructors, with no logic.
 */
package flipboard.model.flapresponse

import flipboard.model.FeedSectionLink
import flipboard.model.Image

class ContentGuideResponse(val groups: List<ContentGuideGroup>)

class ContentGuideGroup(val title: String?, val sections: List<ContentGuideItem>)

/** A section of a content guide; one the server doesn't know comes without a remote id. */
class ContentGuideItem(val remoteid: String?, val feedType: String?, val title: String?, val description: String?, val service: String?, val image: Image?)

class MagazineContributorsResponse(val contributors: List<MagazineContributor>)

/** The owner ("owner") or a contributor of a magazine, with links to their sections. */
class MagazineContributor(
        val authorDisplayName: String?,
        val authorDescription: String?,
        val authorUsername: String?,
        val authorImage: Image?,
        val service: String?,
        val type: String?,
        val sectionLinks: List<FeedSectionLink>
)
