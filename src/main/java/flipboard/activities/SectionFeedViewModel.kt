/*
 * Holds a section feed's screen state shared with SectionActivity: where navigation came from,
 * whether an item or dialog was already opened, and per-section maps. It also runs the deep-link
 * invite dialog. showBranchDialog offers to follow the linked topic and the inviting user, listing
 * only those not yet followed, and logs an enter event once the dialog is shown. When the dialog
 * is dismissed, logBranchResult logs an exit event and, if Follow was pressed, follows the checked
 * sections.
 */
package flipboard.activities

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.flipboard.branch.BranchProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import flipboard.core.R
import flipboard.gui.section.SectionViewState
import flipboard.model.UserCommsType
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger

import models.BranchProperties

import ui.SectionFeedState
import ui.setTitleText

class SectionFeedViewModel(private val branchProvider: BranchProvider, private val flipboardManager: FlipboardManager) : FeedViewModel(), SectionFeedState {

    override val sectionStates = mutableMapOf<Section, SectionViewState>()
    override var navFrom = "unknown"
    override var dialogShown: Boolean = false
    override val followFlags = mutableMapOf<Section, Boolean>()
    override val sectionLabels = mutableMapOf<Section, String>()

    /**
     * Follows are done here at dismissal, not in the button handler, so num_items always matches
     * what was followed. For example, both boxes checked plus Follow gives success 1 and num_items
     * 2, while Not now gives success 0 and sets no num_items.
     */
    private fun logBranchResult(properties: BranchProperties, success: Boolean, followTopic: Boolean, followUser: Boolean) {
        val usage = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        usage.set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
        usage.set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
        usage.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        if (success) {
            var numItems = 0
            if (followTopic) {
                val topic = flipboardManager.getUser().getSectionById(properties.topicSectionId)
                // The topic's metadata records the inviting user's id before the follow is made.
                topic.getMetadata()
                        .setFromUserId(properties.fromUserId)
                flipboardManager.getUser().followSection(topic, true, true, "branch_deep_link", null, null)
                numItems++
            }
            if (followUser) {
                val invitingSection = flipboardManager.getUser().getSectionById(properties.userSectionId)
                invitingSection.getMetadata().fromInvite = true
                flipboardManager.getUser().followSection(invitingSection, true, true, "branch_deep_link", null, null)
                numItems++
            }
            usage.set(UsageEvent.CommonEventData.num_items, numItems)
        }
        usage.submit()
    }

    fun showBranchDialog(context: Context) {
        // With no deep-link properties the method returns at once, and neither a dialog nor an
        // event is produced.
        val deepLinkProperties = branchProvider.getDeepLinkProperties(context) ?: return
        val hashtag = "#" + deepLinkProperties.topicName
        val invitingUser = deepLinkProperties.userName

        val titleString: String

        val sectionToFollowMap = mutableMapOf<String, Boolean>()

        val topicSection = flipboardManager.getUser().getSectionById(deepLinkProperties.topicSectionId)
        val userSection = flipboardManager.getUser().getSectionById(deepLinkProperties.userSectionId)

        // If both are unfollowed, both are listed and the plural title uses only the first
        // space-separated word of the inviting user's name. If just one is unfollowed, only that
        // one is listed with the singular title.
        if (!topicSection.isFollowed()) {
            sectionToFollowMap[hashtag] = true
            if (!userSection.isFollowed()) {
                sectionToFollowMap[invitingUser] = true
                titleString = String.format(context.getString(R.string.branch_invite_dialog_title_multiple), hashtag, invitingUser.split(" ").first())
            } else {
                titleString = String.format(context.getString(R.string.branch_invite_dialog_title_singular), hashtag)
            }
        } else if (!userSection.isFollowed()) {
            sectionToFollowMap[invitingUser] = true
            titleString = String.format(context.getString(R.string.branch_invite_dialog_title_singular), invitingUser)
        } else {

            // Both sections are already followed, nothing to offer
            Logger.main().log("Tried to show a branch dialog when the user already followed both sections")
            return
        }

        // mutableMapOf keeps insertion order, so the hashtag always comes before the user and
        // "which" indexes match these keys.
        val keysArray = sectionToFollowMap.keys.toTypedArray()
        var positiveButtonClicked = false
        var followTopic = false
        var followUser = false

        setTitleText(MaterialAlertDialogBuilder(context), titleString)
                .setMultiChoiceItems(keysArray, sectionToFollowMap.values.toBooleanArray()) { dialog, which, isChecked ->
                    sectionToFollowMap[keysArray[which]] = isChecked
                    (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.run {
                        // Entries are updated but never removed, so Follow is enabled exactly
                        // while at least one box is checked.
                        isEnabled = sectionToFollowMap.isNotEmpty() && sectionToFollowMap.values.any { it }
                    }
                }
                .setPositiveButton(R.string.social_button_follow) { _, _ ->
                    followTopic = sectionToFollowMap[hashtag] ?: false
                    // A key that was never listed reads as false, so an already-followed section
                    // is never followed again.
                    followUser = sectionToFollowMap[invitingUser] ?: false
                    // This is the success flag the dismiss listener logs. With "Not now" it stays false,
                    // and nothing is followed.
                    positiveButtonClicked = true
                }
                .setOnDismissListener {
                    // Dismissal also happens after either button, so each shown dialog logs
                    // exactly one result.
                    logBranchResult(deepLinkProperties, positiveButtonClicked, followTopic, followUser)
                }
                .setNegativeButton(R.string.not_now_button, null)
                .show()

        // The enter event is submitted right after show, and only when the dialog was actually
        // built.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                .apply {
                    set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
                    set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
                }
                .submit()

    }
}
