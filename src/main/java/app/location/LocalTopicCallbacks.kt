/*
 * Callbacks for the local-topics flow. They log usage exit events for each prompt (soft rationale,
 * system permission, follow selector, re-prompt, add-to-home), follow the chosen topics, put them
 * on the home screen and route lookup errors. The permission callback leads into
 * checkLocationAndPrompt. The follow callback goes through LocalTopicHelper.addLocalTopics. The
 * error consumer either starts the system's location-settings resolution, with
 * LOCATION_SETTINGS_REQUEST as its request code, or hands a LocationError to
 * LocalTopicHelper.showLocationError.
 */
package app.location

import android.content.IntentSender
import com.google.android.gms.common.api.ResolvableApiException
import dialogs.ActionDialog
import flipboard.activities.FlipboardActivity
import flipboard.io.ContentStore
import flipboard.model.TopicInfo
import flipboard.service.RemoteConfig
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.util.Logger
import io.reactivex.rxjava3.functions.Consumer
import kotlin.jvm.internal.Ref

/** The request code of the location settings screen, whose result LocalTopicHelper handles. */
const val LOCATION_SETTINGS_REQUEST = 120

/**
 * Builds one exit event. success is stored as 1 or 0. num_items is set only when given, so the
 * prompts that pass no count log none.
 */
private fun submitExit(category: EventCategory, type: EventDataType, navFrom: String, success: Boolean, numItems: Int? = null) {
    val event = UsageEvent.create(UsageEvent.EventAction.exit, category, navFrom)
    event.set(CommonEventData.type, type)
    event.set(CommonEventData.success, if (success) 1 else 0)
    numItems?.let { event.set(CommonEventData.num_items, it) }
    event.submit(true)
}

/** The rationale closed: Enable or Not now. */
internal class PermissionRationaleDismissCallback(private val navFrom: String) : (Boolean) -> Unit {
    /**
     * confirmed is true only when the dialog closed through its positive button.
     */
    override fun invoke(confirmed: Boolean) = submitExit(EventCategory.alert, EventDataType.gps_prompt_soft, navFrom, confirmed)
}

/** The system's permission answer; granted, the follow prompt starts. */
internal class RequestPermissionCallback(private val navFrom: String, private val activity: FlipboardActivity) : Consumer<Boolean> {
    override fun accept(granted: Boolean) {
        // The answer is logged before the follow prompt starts, so a granted request logs and then
        // prompts.
        submitExit(EventCategory.alert, EventDataType.gps_prompt_system, navFrom, granted)
        if (granted) {
            // A refused permission ends the flow here.
            LocalTopicHelper.checkLocationAndPrompt(activity, navFrom)
        }
    }
}

/** The follow prompt closed; num_items is how many of the nearby topics the user already followed. */
internal class LocalTopicsDismissCallback(private val navFrom: String, private val alreadyFollowedCount: Ref.IntRef) : (Boolean) -> Unit {
    /**
     * The IntRef is read when the dialog closes, so the count reflects whatever was written into
     * it after this callback was made.
     */
    override fun invoke(confirmed: Boolean) =
        submitExit(EventCategory.general, EventDataType.local_category_selector, navFrom, confirmed, alreadyFollowedCount.element)
}

/**
 * Logs the exit of the re-prompt shown when finding the location failed.
 */
internal class RetryLocationDismissCallback(private val navFrom: String) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) = submitExit(EventCategory.alert, EventDataType.gps_reprompt, navFrom, confirmed)
}

/** Follows the topics chosen in the follow prompt. */
internal class FollowLocalTopicsCallback(private val activity: FlipboardActivity, private val navFrom: String) : (Set<TopicInfo>) -> Unit {
    /**
     * Hands the chosen set, which may be empty, to LocalTopicHelper.addLocalTopics.
     */
    override fun invoke(topics: Set<TopicInfo>) = LocalTopicHelper.addLocalTopics(activity, topics, navFrom)
}

/** Follows the topics on the server, as followed from the local category selector. */
internal class FavoritesUpdateAction(
    private val topics: Set<TopicInfo>,
    private val user: User,
    private val newSectionsCount: Int
) : Runnable {
    /**
     * A Runnable, so the caller decides the thread it runs on.
     */
    override fun run() {
        for (topic in topics) {
            // Each topic is looked up among the user's sections by its remote id and followed with
            // local_category_selector as its source.
            user.followSection(user.getSectionById(topic.remoteid), true, false, EventDataType.local_category_selector.name, null, null)
        }
        // The log names the first topic, or null for an empty set, plus the count the caller
        // passed.
        Logger.main().log("Followed ${topics.firstOrNull()?.title} and $newSectionsCount more local topics")
    }
}

/** Puts the chosen topics that the user follows on the home screen. */
internal class AddToHomeSaveCallback(private val user: User) : (Set<TopicInfo>) -> Unit {
    /**
     * Only ids that match the remoteId of one of the user's sections are added. A chosen topic not
     * yet among them is skipped.
     */
    override fun invoke(topics: Set<TopicInfo>) =
        ContentStore.addFavorites(topics.map { it.remoteid }.filter { id -> user.sections.any { it.remoteId == id } })
}

/** After the chosen topics went home: the full-favorites alert when no room is left, else the confirmation. */
internal class AddToHomeFollowCallback(private val activity: FlipboardActivity, private val eventBuilder: UsageEvent) : (Set<TopicInfo>) -> Unit {
    override fun invoke(topics: Set<TopicInfo>) {
        // num_items is set on the shared event before either dialog, so the dismiss callback
        // submits it with the count.
        eventBuilder.set(CommonEventData.num_items, topics.size)
        // Compared after the save callback has added the favorites. Reaching or passing the remote
        // maximum shows the full alert instead of the success dialog.
        if (ContentStore.favoritesCount() >= RemoteConfig.current().maxFavoritesCount) {
            // The event must already hold nav_from as a String. Without it, the cast fails.
            LocalTopicHelper.showFavoritesFullAlert(activity, eventBuilder.data[CommonEventData.nav_from.name] as String)
        } else {
            LocalTopicHelper.showFollowSuccessDialog(activity, topics, true)
        }
    }
}

/** The add-to-home selector closed: its exit event goes with whether topics were added. */
internal class AddToHomeDismissCallback(private val eventBuilder: UsageEvent, activity: FlipboardActivity) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        // The event was filled by the follow callback, which runs before dismissal on a confirm. A
        // cancel submits it with success 0 and no count.
        eventBuilder.set(CommonEventData.success, if (confirmed) 1 else 0)
        eventBuilder.submit(true)
    }
}

/**
 * The lookup failed: location settings that can be turned on open the system's settings screen,
 * whose result comes back to LocalTopicHelper.handleLocationSettingsResult; other errors show the
 * retry or error dialog.
 */
internal class NearbyErrorConsumer(
    private val promptDialog: ActionDialog,
    private val navFrom: String,
    private val activity: FlipboardActivity
) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // The prompt closes first, so no error path leaves it on screen.
        promptDialog.dismiss()
        val locationError = when (error) {
            is LocationError -> error
            is ResolvableApiException -> try {
                val event = UsageEvent.create(UsageEvent.EventAction.enter, EventCategory.alert, navFrom)
                event.set(CommonEventData.type, EventDataType.gps_prompt_location_services)
                event.submit(true)
                error.startResolutionForResult(activity, LOCATION_SETTINGS_REQUEST)
                return
            } catch (e: IntentSender.SendIntentException) {
                // If the resolution can't be started, the failure is shown as
                // LOCATION_SETTINGS_UNRESOLVED.
                LocationError(LocationErrorType.LOCATION_SETTINGS_UNRESOLVED, e)
            }
            else -> LocationError(LocationErrorType.NEARBY_REQUEST_FAILED, error)
        }
        // All paths that don't return end here with one LocationError.
        LocalTopicHelper.showLocationError(activity, locationError, navFrom)
    }
}
