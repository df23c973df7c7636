/*
 * Opens the section a link points to. It first fires the link's ad tracking, if the link has any,
 * and then starts the section screen with the link's remote id and the place the tap came from.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.model.Ad
import flipboard.service.AdTracking
import flipboard.service.Section

/** Opens the section a link names, from the section and item it was tapped in. */
class ItemOpener private constructor(private val link: ValidSectionLink, private val ad: Ad?) {

    fun open(activity: FlipboardActivity, navFrom: String, navFromSectionId: String, navFromItemId: String) {
        // Tracking runs before navigation, and only when the link carries a tracking URL. The ad
        // passed along may be null.
        link.trackingUrl()?.let { AdTracking.trackUrl(it, ad, true, false) }
        activity.startActivity(SectionActivity.getIntent(activity, link.remoteId(), navFrom, navFromSectionId, navFromItemId, null, false))
    }

    companion object {
        fun create(link: ValidSectionLink, ad: Ad?, section: Section) = ItemOpener(link, ad)
    }
}
