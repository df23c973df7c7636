/*
 * Turns a section, a feed link or a valid link into a start of SectionActivity. A link is resolved
 * to a section through the user service's getSectionById, using whatever the link knows. open then
 * passes the section's remote id, navFrom and the current section's remote id.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Opens a section's screen. */
class ContentDetailLauncher private constructor(private val section: Section) {
    fun open(activity: FlipboardActivity, navFrom: String) {
        // When there is no current section, the origin id is null.
        activity.startActivity(SectionActivity.getIntent(activity, section.remoteId, navFrom, activity.getCurrentSection()?.remoteId, null, null, false))
    }

    companion object {
        fun from(section: Section) = ContentDetailLauncher(section)

        /**
         * A feed link gives no service, and a link without an image passes a null URL.
         */
        fun fromLink(link: FeedSectionLink) = create(link.remoteid, link.feedType, link.title, null, link.image?.smallURL)

        /** A section the app doesn't know yet is made from what the caller knows of it. */
        fun create(remoteid: String, feedType: String?, title: String?, service: String?, imageUrl: String?) =
                from(FlipboardManager.instance.userService.getSectionById(remoteid, feedType, title, service, imageUrl, false))
    }
}

/** Opens the section a link names. */
class SectionLauncher private constructor(private val link: ValidSectionLink) {
    fun launch(activity: FlipboardActivity, navFrom: String) =
            ContentDetailLauncher.create(link.remoteId(), link.feedType(), link.title, null, link.image?.smallURL).open(activity, navFrom)

    companion object {
        fun from(link: ValidSectionLink) = SectionLauncher(link)
    }
}
