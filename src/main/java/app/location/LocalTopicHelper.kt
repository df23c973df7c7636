/*
 * Runs the flow that asks for coarse location, finds topics near the user and offers them for
 * following. It also shows the follow-up dialogs for success, errors and adding topics to home.
 * Entry points such as checkLocationAndPrompt and showLocationPrompt use shared-preference flags
 * and remote config to choose between the permission rationale and promptFollowLocalTopics.
 * promptFollowLocalTopics shows the topic dialog at once, then gets a location and queries nearby
 * topics. It hands the result or error to consumer classes that update that dialog. One cached
 * Location is shared by every request and served first when present; live updates and
 * last-location lookups fill it.
 */
package app.location

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import dialogs.ActionDialog
import dialogs.ActionDialogBuilder
import features.LocalFeatures
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FlipDialog
import flipboard.io.ContentStore
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.service.RemoteConfig
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref
import locale.LocaleUtils
import rx.SubscriberCallback
import util.StringFormatter
import extensions.observeOnMain
import extensions.subscribeOnIo
import extensions.subscribeOnMain

object LocalTopicHelper {
    /**
     * One minute, 60000 ms: the fastest rate at which updates from locationRequest are delivered,
     * however short the remote interval is.
     */
    private val MIN_UPDATE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1)

    /**
     * Shared cache. emitLastLocation and getCachedLocation read it; handleLastLocation,
     * setCachedLocation and locationCallback write it.
     */
    private var lastLocation: Location? = null
    /**
     * Built once, when the object is first initialized, so the interval is whatever remote config
     * held then; later config changes do not reach it. The same request drives live updates and
     * the settings check made when no last location exists.
     */
    private val locationRequest = LocationRequest.Builder(
        RemoteConfig.current().locationIntervalMs
    )
        .setMinUpdateIntervalMillis(MIN_UPDATE_INTERVAL_MILLIS)
        .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
        .build()

    /**
     * Lets the user pick at most availableSlots of the given topics for home. The exit event is
     * built here but not submitted here; it is passed to the dismiss and follow callbacks. The
     * enter event is submitted right after the dialog is shown.
     */
    private fun showAddToHomeDialog(activity: FlipboardActivity, availableSlots: Int, topics: Set<TopicInfo>, navFrom: String) {
        val user = FlipboardManager.instance.user

        val eventBuilder = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general, navFrom)
        eventBuilder.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.local_add_to_home_selector)

        val callback = AddToHomeDismissCallback(eventBuilder, activity)

        val actionDialogBuilder = ActionDialogBuilder(
            activity,
            false,
            activity.getString(R.string.follow_local_prompt_add_to_home_title),
            activity.getString(R.string.follow_local_prompt_add_to_home_description),
            activity.getString(R.string.add_button),
            activity.getString(R.string.not_now_button),
            { onAddToHomeConfirm(it) },
            { onAddToHomeDismiss(it) },
            callback
        )

        actionDialogBuilder
            .setMaxSelection(availableSlots)
            .setTopics(topics.toList())
            .setFollowCallback(AddToHomeFollowCallback(activity, eventBuilder))
            .setSelectable(true)
            .setSaveCallback(AddToHomeSaveCallback(user))
            .show()

        val enterBuilder = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general, navFrom)
        enterBuilder.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.local_add_to_home_selector)
        enterBuilder.submit()
    }

    private fun onAddToHomeConfirm(view: View) {

    }

    private fun onAddToHomeDismiss(view: View) {

    }

    /**
     * navFrom is not logged here; StringFormatter inserts it into the alert text.
     */
    internal fun showFavoritesFullAlert(activity: FlipboardActivity, navFrom: String) {
        val title = activity.getString(R.string.favorites_full_alert_title)
        val messageTemplate = activity.getString(R.string.favorites_full_alert_message_format)
        val message = StringFormatter.format(messageTemplate, navFrom)
        val builder = FlipDialog.create(activity, title, message)
        builder.setPositiveButton(R.string.follow_local_prompt_success_button)
        builder.display()
    }

    internal fun showFollowSuccessDialog(activity: FlipboardActivity, topics: Set<TopicInfo>, isFromFavorites: Boolean) {
        // The first matching branch wins. For example, isFromFavorites true with 3 topics takes
        // the plural confirmation title with "3" filled in. isFromFavorites false with 1 topic
        // takes the singular follow-success title.
        val title = when {
            isFromFavorites && topics.size == 1 ->
                activity.getString(R.string.local_add_to_home_confirmation_title)

            isFromFavorites ->
                activity.getString(R.string.local_add_to_home_confirmation_title_plural, topics.size.toString())

            topics.size == 1 ->
                activity.getString(R.string.follow_local_prompt_success_title)

            else ->
                activity.getString(R.string.follow_local_prompt_success_title_plural, topics.size.toString())
        }

        val message = activity.getString(R.string.follow_local_prompt_success_message)
        val dialog = ActionDialogBuilder(
            activity,
            false,
            title,
            message,
            activity.getString(R.string.follow_local_prompt_success_button),
            null,
            { onFollowSuccessConfirm(it) },
            { onFollowSuccessDismiss(it) },
            null
        ).build()

        dialog.setCancelable(false)
        dialog.show()
    }

    private fun onFollowSuccessConfirm(view: View) {

    }

    private fun onFollowSuccessDismiss(view: View) {

    }

    /**
     * Updates the user's favorites first, then picks the follow-up dialog from the room left on
     * home. For example, a limit of 10 with 8 favorites leaves 2, so the add-to-home selector
     * allows at most 2 picks. With 10 or more favorites the space is 0 or negative, and only the
     * success dialog appears.
     */
    internal fun addLocalTopics(activity: FlipboardActivity, topics: Set<TopicInfo>, navFrom: String) {
        val user = FlipboardManager.instance.user
        val newSectionsCount = topics.size - 1
        FlipboardManager.instance.updateUser(FavoritesUpdateAction(topics, user, newSectionsCount))

        val maxFavorites = RemoteConfig.current().maxFavoritesCount
        val currentCount = ContentStore.favoritesCount()
        val spaceAvailable = maxFavorites - currentCount

        if (spaceAvailable > 0) {
            showAddToHomeDialog(activity, spaceAvailable, topics, navFrom)
        } else {
            showFollowSuccessDialog(activity, topics, false)
        }
    }

    /**
     * With permission held, this goes straight to the topic prompt. Otherwise it goes through the
     * rationale path.
     */
    fun checkLocationAndPrompt(activity: FlipboardActivity, navFrom: String) {
        if (hasLocationPermission(activity)) {
            promptFollowLocalTopics(activity, navFrom)
        } else {
            // Setting this flag makes the next showLocationPrompt call show the rationale again,
            // even if it was shown before, as long as isLocalTopicsAvailable is true.
            PreferenceStore.sharedPreferences().edit()
                .putBoolean("pref_key_should_show_location_dialog", true)
                .apply()
            showLocationPrompt(activity, navFrom)
        }
    }

    /**
     * Returns true only when it showed something. The rationale takes precedence; only when it is
     * not due do the local-topic flag and permission together open the topic prompt. Returns false
     * when neither applies, for example when local topics are unavailable in the current locale.
     */
    fun showLocationPrompt(activity: FlipboardActivity, navFrom: String): Boolean {
        if (shouldShowLocationDialog()) {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert, navFrom)
            usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_soft)
            usageEvent.submit(true)

            val dialog = ActionDialogBuilder(
                activity,
                false,
                R.string.location_permission_rationale_title,
                R.string.location_permission_rationale_message,
                R.string.follow_local_prompt_enable_button,
                R.string.not_now_button,
                { onPermissionRationaleConfirm(activity, navFrom, it) },
                { onPermissionRationaleDismiss(it) },
                PermissionRationaleDismissCallback(navFrom)
            ).build()

            dialog.setCancelable(false)
            dialog.show()

            // Cleared after showing, so the rationale appears once until checkLocationAndPrompt or
            // createLocationErrorDialog sets the flag again.
            PreferenceStore.sharedPreferences().edit()
                .putBoolean("pref_key_should_show_location_dialog", false)
                .apply()
            return true
        } else if (shouldShowLocalTopicDialog() && hasLocationPermission(activity)) {
            promptFollowLocalTopics(activity, navFrom)
            // Cleared after the prompt, so it runs once for each time onLocalTopicDialogDismiss
            // sets the flag.
            PreferenceStore.sharedPreferences().edit()
                .putBoolean("pref_key_should_show_local_topic_dialog", false)
                .apply()
            return true
        }
        return false
    }

    private fun onPermissionRationaleConfirm(activity: FlipboardActivity, navFrom: String, dialog: View?) {
        requestLocationPermission(activity, navFrom)
    }

    private fun onPermissionRationaleDismiss(dialog: View?) {

    }

    /**
     * Defaults to true, so the first call shows the rationale whenever local topics are available.
     */
    private fun shouldShowLocationDialog(): Boolean =
        isLocalTopicsAvailable() && PreferenceStore.sharedPreferences().getBoolean("pref_key_should_show_location_dialog", true)

    /**
     * Defaults to false; the only code that sets it is the retry dialog's dismiss handler.
     */
    private fun shouldShowLocalTopicDialog(): Boolean =
        isLocalTopicsAvailable() && PreferenceStore.sharedPreferences().getBoolean("pref_key_should_show_local_topic_dialog", false)

    /**
     * If permission is already held, the system dialog is skipped and the topic prompt opens
     * directly. Otherwise the system prompt is logged and coarse location is requested, and
     * RequestPermissionCallback receives the outcome.
     */
    private fun requestLocationPermission(activity: FlipboardActivity, navFrom: String) {
        if (!hasLocationPermission(activity)) {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert, navFrom)
            usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_system)
            usageEvent.submit(true)

            activity.requestPermission("android.permission.ACCESS_COARSE_LOCATION")
                .subscribeOnMain()
                .doOnNext(RequestPermissionCallback(navFrom, activity))
                .subscribe()
        } else {
            promptFollowLocalTopics(activity, navFrom)
        }
    }

    /**
     * The flag is kept so that revokeLocationPermissionIfNeeded can tell a later revocation apart
     * from never having granted.
     */
    private fun markPermissionGranted() {
        PreferenceStore.sharedPreferences().edit().putBoolean("pref_key_location_permission_granted", true).apply()
    }

    /**
     * A timeout while permission is still granted gets the retry dialog. Any other error type, or
     * a timeout after permission was lost, gets the generic error dialog. In both cases the error
     * is logged with its type's string.
     */
    internal fun showLocationError(activity: FlipboardActivity, locationError: LocationError, navFrom: String) {
        val dialog = if (
            locationError.type == LocationErrorType.LOCATION_RETRIEVAL_TIMEOUT &&
            hasLocationPermission(activity)
        ) {
            createLocationRetryDialog(activity, navFrom)
        } else {
            createLocationErrorDialog(activity, locationError.type.errorString, navFrom)
        }

        dialog.setCancelable(false)
        dialog.show()
        ErrorLogger.log(locationError, locationError.type.errorString)
    }

    /**
     * Try now reruns the whole prompt flow. Try later sets the local-topic flag, so the next
     * showLocationPrompt call opens the topic prompt instead of returning false.
     */
    private fun createLocationRetryDialog(activity: FlipboardActivity, navFrom: String): ActionDialog {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_reprompt)
        usageEvent.submit(true)

        val callback = RetryLocationDismissCallback(navFrom)
        return ActionDialogBuilder(
            activity,
            false,
            R.string.location_error_title,
            R.string.location_error_message,
            R.string.try_now,
            R.string.try_later,
            { onRetryLocationClick(activity, navFrom, it) },
            { onLocalTopicDialogDismiss(it) },
            callback
        ).build()
    }

    private fun onRetryLocationClick(activity: FlipboardActivity, navFrom: String, dialog: View?) {
        promptFollowLocalTopics(activity, navFrom)
    }

    private fun onLocalTopicDialogDismiss(dialog: View?) {
        PreferenceStore.sharedPreferences().edit()
            .putBoolean("pref_key_should_show_local_topic_dialog", true)
            .apply()
    }

    /**
     * Resets the rationale flag, so the next showLocationPrompt call starts over with the
     * rationale. message only goes into the usage event as target_id; the dialog itself uses fixed
     * strings.
     */
    private fun createLocationErrorDialog(context: Context, message: String, navFrom: String): ActionDialog {
        PreferenceStore.sharedPreferences().edit()
            .putBoolean("pref_key_should_show_location_dialog", true)
            .apply()

        val usageEvent = UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.local_category_selector)
        usageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.fetch_topics)
        usageEvent.set(UsageEvent.CommonEventData.target_id, message)
        usageEvent.submit(true)

        return ActionDialogBuilder(
            context,
            false,
            R.string.dialog_error_title,
            R.string.dialog_error_message,
            R.string.done_button,
            null,
            { onErrorConfirm(it) },
            { onErrorDismiss(it) },
            null
        ).build()
    }

    private fun onErrorConfirm(dialog: View?) {

    }

    private fun onErrorDismiss(dialog: View?) {

    }

    /**
     * Starts live updates and sets the granted flag before anything else, so the cache can fill
     * while this request waits. The prompt dialog is shown before any location is known, and the
     * consumers fill or replace it later.
     */
    fun promptFollowLocalTopics(activity: FlipboardActivity, navFrom: String) {
        startLocationUpdates(activity)
        markPermissionGranted()

        // NearbyResultConsumer writes into this holder, and the same holder is passed to the
        // dismiss callback.
        val alreadyFollowedCount = Ref.IntRef()
        val dismissCallback = LocalTopicsDismissCallback(navFrom, alreadyFollowedCount)

        val loadingDialog = ActionDialogBuilder(
            activity,
            true,
            R.string.follow_local_prompt_title,
            R.string.follow_local_prompt_message,
            R.string.social_button_follow,
            R.string.not_now_button,
            { onLocationPromptConfirm(it) },
            { onLocationPromptDismiss(it) },
            dismissCallback
        ).build()

        loadingDialog.setCancelable(false)
        loadingDialog.show()

        // The location lookup is subscribed on the io scheduler. The 10-second timeout covers only
        // getting the location, not the nearby request made in flatMap. Results and errors are
        // handled on the main thread, where the consumers update or replace loadingDialog.
        getCurrentLocation(activity).subscribeOnIo()
            .flatMap(NearbyLocationMapper)
            .observeOnMain()
            .doOnNext(NearbyResultConsumer(loadingDialog, activity, navFrom, alreadyFollowedCount))
            .doOnError(NearbyErrorConsumer(loadingDialog, navFrom, activity))
            .subscribe(SubscriberCallback())
    }

    private fun onLocationPromptConfirm(dialog: View?) {

    }

    private fun onLocationPromptDismiss(dialog: View?) {

    }

    /**
     * Returns null until a location has been received, and again after setCachedLocation(null).
     */
    fun getCachedLocation(): Location? = lastLocation

    /**
     * Ignores any request code other than LOCATION_SETTINGS_REQUEST. Success is logged as 1 for
     * RESULT_OK and 0 otherwise. Only RESULT_OK with permission held restarts the prompt flow.
     */
    fun handleLocationSettingsResult(activity: FlipboardActivity, requestCode: Int, resultCode: Int, navFrom: String) {
        if (requestCode == LOCATION_SETTINGS_REQUEST) {
            val eventAction: UsageEvent.EventAction
            val success: Int
            if (resultCode == Activity.RESULT_OK) {
                success = 1
                eventAction = UsageEvent.EventAction.exit
            } else {
                success = 0
                eventAction = UsageEvent.EventAction.exit
            }

            val usageEvent = UsageEvent.create(eventAction, UsageEvent.EventCategory.alert, navFrom)
            usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_location_services)

            if (success != 0) {
                usageEvent.set(UsageEvent.CommonEventData.success, success)
                usageEvent.submit(true)

                if (hasLocationPermission(activity)) {
                    promptFollowLocalTopics(activity, navFrom)
                }
            } else {
                usageEvent.set(UsageEvent.CommonEventData.success, success)
                usageEvent.submit(true)
            }
        }
    }

    /**
     * Wraps the callback-based lookup in an Observable. If no location arrives within 10 seconds,
     * the stream switches to an error carrying LOCATION_RETRIEVAL_TIMEOUT, which showLocationError
     * turns into the retry dialog while permission is held.
     */
    private fun getCurrentLocation(activity: Activity): Observable<Location> {
        val locationClient = LocationServices.getFusedLocationProviderClient(activity)
        val cancellationToken = CancellationTokenSource().token

        return Observable.create<Location> { emitter ->
            emitLastLocation(locationClient, activity, cancellationToken, emitter)
        }.timeout(
            10L, TimeUnit.SECONDS,
            Observable.error(LocationError(LocationErrorType.LOCATION_RETRIEVAL_TIMEOUT, TimeoutException()))
        )
    }

    /**
     * Emits the cached location if there is one, else the provider's last known location;
     * when that is missing too, checks the location settings.
     */
    private fun emitLastLocation(
        locationProvider: FusedLocationProviderClient,
        activity: Activity,
        cancelToken: CancellationToken,
        emitter: ObservableEmitter<Location>
    ) {
        // A cached location is emitted at once without asking the provider, so how fresh it is
        // depends on the update callback.
        val cachedLocation = lastLocation
        if (cachedLocation != null) {
            emitter.onNext(cachedLocation)
            emitter.onComplete()
        } else {
            locationProvider.getLastLocation().addOnCompleteListener { task ->
                handleLastLocation(
                    emitter = emitter,
                    activity = activity,
                    locationProvider = locationProvider,
                    cancelToken = cancelToken,
                    lastLocationTask = task
                )
            }
        }
    }

    private fun handleLastLocation(
        emitter: ObservableEmitter<Location>,
        activity: Activity,
        locationProvider: FusedLocationProviderClient,
        cancelToken: CancellationToken,
        lastLocationTask: Task<Location>
    ) {
        // A failed lookup ends the stream with its error, which the error consumer shows.
        if (!lastLocationTask.isSuccessful) {
            emitter.onError(lastLocationTask.exception ?: CancellationException())
            return
        }
        // Only a non-null result is cached. A null result means there is no known location, so the
        // settings are checked with the same request used for updates; on success,
        // LocationSettingsListener receives the provider, token and emitter to continue the
        // stream.
        val loc = lastLocationTask.result
        if (loc != null) {
            lastLocation = loc
            emitter.onNext(loc)
            emitter.onComplete()
        } else {
            val locationSettingsRequest = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build()

            LocationServices.getSettingsClient(activity)
                .checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(LocationSettingsListener(locationProvider, cancelToken, emitter))
                .addOnFailureListener { exception -> emitResolvableError(emitter, exception) }
        }
    }

    /**
     * Other failure types emit nothing here, so the stream then ends through the timeout set in
     * getCurrentLocation.
     */
    private fun emitResolvableError(emitter: ObservableEmitter<Location>, exception: Exception) {
        if (exception is ResolvableApiException) {
            emitter.onError(exception)
        }
    }

    /**
     * All three conditions must hold: monitoring is not disabled remotely, the current locale is
     * in the remote list, and the local feature is both enabled and supported.
     */
    fun isLocalTopicsAvailable(): Boolean =
        isLocationAvailableInRegion() && LocalFeatures.isEnabled() && LocalFeatures.isSupported()

    /**
     * The remote switch overrides the permission: with disableLocationMonitoring set, this is
     * false even when ACCESS_COARSE_LOCATION is granted.
     */
    private fun hasLocationPermission(context: Context): Boolean {
        return !RemoteConfig.current().disableLocationMonitoring &&
                ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.ACCESS_COARSE_LOCATION"
                ) == PackageManager.PERMISSION_GRANTED
    }

    fun isLocationAvailableInRegion(): Boolean =
        !RemoteConfig.current().disableLocationMonitoring && RemoteConfig.current().locationAvailableLocales.contains(LocaleUtils.currentLocale())

    /**
     * Each update replaces the cache with the result's last location, which emitLastLocation
     * serves on the next request.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            setCachedLocation(result.lastLocation)
        }
    }

    /**
     * Does nothing without permission. Updates are delivered on the main looper, and the one-off
     * last-location lookup goes to LocationSuccessListener.instance.
     */
    fun startLocationUpdates(context: Context) {
        if (hasLocationPermission(context)) {
            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            fusedLocationProviderClient.lastLocation.addOnSuccessListener(LocationSuccessListener.instance)

        }
    }

    /**
     * Stores the value as given, null included; after a null, the next getCurrentLocation asks the
     * provider again.
     */
    fun setCachedLocation(location: Location?) {
        lastLocation = location

    }

    /**
     * Removes only the callback registered by startLocationUpdates; the cached location is kept.
     */
    fun stopLocationUpdates(context: Context) {
        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        fusedLocationProviderClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Logs the unsubscribe event once per revocation. The flag is removed, so later calls skip
     * this until promptFollowLocalTopics sets it again.
     */
    fun revokeLocationPermissionIfNeeded(context: Context) {
        val preferences = PreferenceStore.sharedPreferences()

        val permissionGrantedOnceBefore = preferences.getBoolean("pref_key_location_permission_granted", false)
        val permissionState = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION")

        if (permissionGrantedOnceBefore && permissionState != PackageManager.PERMISSION_GRANTED) {
            preferences.edit().remove("pref_key_location_permission_granted").apply()
            UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_system)
                submit(true)
            }
        }
    }
}
