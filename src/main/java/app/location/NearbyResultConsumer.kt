/*
 * Handles one nearby-topics response on the main thread, for the topic prompt that
 * promptFollowLocalTopics showed. An empty result closes the prompt and shows a no-results dialog
 * instead. Otherwise it picks the prompt's text, fills the prompt with only the topics the user
 * does not yet follow, and sets the follow callback. If every nearby topic is already followed,
 * the prompt is closed and an all-followed dialog is shown in its place.
 */
package app.location

import dialogs.ActionDialog
import dialogs.ActionDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.flapresponse.NearbyLocationResponse
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.functions.Consumer
import kotlin.jvm.internal.Ref
import android.view.View

/**
 * Writes into alreadyFollowedCount, which is shared with the dismiss callback created in
 * promptFollowLocalTopics.
 */
internal class NearbyResultConsumer(
    private val promptDialog: ActionDialog,
    private val activity: FlipboardActivity,
    private val navFrom: String,
    private val alreadyFollowedCount: Ref.IntRef
) : Consumer<NearbyLocationResponse> {

    override fun accept(nearbyResponse: NearbyLocationResponse) {
        handleNearbyResponse(nearbyResponse)
    }

    fun handleNearbyResponse(nearbyResponse: NearbyLocationResponse) {
        // The prompt is dismissed before the no-results dialog is built, so the two are not left
        // open together.
        if (nearbyResponse.results.isEmpty()) {
            promptDialog.dismiss()
            val dialog = ActionDialogBuilder(
                activity,
                false,
                R.string.follow_local_prompt_no_results_title,
                R.string.follow_local_prompt_no_results_message,
                R.string.follow_local_prompt_success_button,
                null,
                { onNoResultsConfirm(it) },
                { onNoResultsDismiss(it) },
                null
            ).build()
            dialog.setCancelable(false)
            dialog.show()
        } else {
            val event = UsageEvent.create(
                UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.general,
                navFrom
            )
            event.set(
                UsageEvent.CommonEventData.type,
                UsageEvent.EventDataType.local_category_selector
            )
            event.submit(true)

            val user = FlipboardManager.instance.user

            // A topic counts as followed when its remoteid equals the remoteId of one of the
            // user's sections; the same test is used again for the unfollowed list.
            val hasFollowedTopics = nearbyResponse.results.any { nearbyTopicInfo ->
                user.sections.any { section -> section.remoteId == nearbyTopicInfo.remoteid }
            }

            when {
                // Fallback locations win over the already-following text, and only this branch
                // changes the title. The other two branches put the first result's title into the
                // message, even when that first topic is one the user already follows.
                nearbyResponse.defaultLocations -> {
                    promptDialog.updateTitle(activity.getString(R.string.follow_local_prompt_fallback_title))
                    promptDialog.updateMessage(activity.getString(R.string.follow_local_prompt_fallback_message))
                }

                hasFollowedTopics -> {
                    promptDialog.updateMessage(
                        activity.getString(
                            R.string.follow_local_prompt_already_following_message,
                            nearbyResponse.results.first().title
                        )
                    )
                }

                else -> {
                    promptDialog.updateMessage(
                        activity.getString(
                            R.string.follow_local_prompt_message,
                            nearbyResponse.results.first().title
                        )
                    )
                }
            }

            val unfollowedTopics = nearbyResponse.results.filter { nearbyTopic ->
                !user.sections.any { section -> section.remoteId == nearbyTopic.remoteid }
            }

            // For example, 5 results of which 2 match the user's sections give 3 unfollowed topics
            // and a count of 2.
            alreadyFollowedCount.element = nearbyResponse.results.size - unfollowedTopics.size

            // The topics and the follow callback are set even when the list is empty; in that case
            // the prompt is dismissed right after.
            promptDialog.setTopics(unfollowedTopics)
            promptDialog.setFollowCallback(
                FollowLocalTopicsCallback(
                    activity,
                    navFrom
                )
            )

            // Here every result is followed, so hasFollowedTopics was true and the count equals
            // the number of results.
            if (unfollowedTopics.isEmpty()) {
                promptDialog.dismiss()
                val dialog = ActionDialogBuilder(
                    activity,
                    false,
                    R.string.follow_local_prompt_user_follows_all_title,
                    R.string.follow_local_prompt_user_follows_all_message,
                    R.string.follow_local_prompt_success_button,
                    null,
                    { onAllFollowedConfirm(it) },
                    { onAllFollowedDismiss(it) },
                    null
                ).build()
                dialog.setCancelable(false)
                dialog.show()
            }
        }
    }

    private fun onNoResultsConfirm(dialog: View?) {
    }

    private fun onNoResultsDismiss(dialog: View?) {
    }

    private fun onAllFollowedConfirm(dialog: View?) {
    }

    private fun onAllFollowedDismiss(dialog: View?) {
    }
}
