/*
 * Actions on boards and sections: adding contributors through a magazine invite, and logging
 * section edits as usage events.
 */
package boards

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import utils.openMagazineInvite

object BoardActions {
    /** A magazine's contributors come by invitation. */
    fun addSources(activity: FlipboardActivity, section: Section, link: FeedSectionLink?, navFrom: String) =
            openMagazineInvite(activity, section.remoteId, navFrom)

    /** Logs an edit of the section: what, how, from where, and whether it worked (1) or not (0). */
    fun trackEdit(section: Section, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData, navFrom: String, success: Int) {
        // The event's target is the section's remoteId, and it is submitted with submit's default
        // argument.
        UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.section, navFrom)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.success, success)
                .set(UsageEvent.CommonEventData.target_id, section.remoteId)
                .submit()
    }
}
