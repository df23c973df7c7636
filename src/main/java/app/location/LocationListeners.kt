/*
 * Location-services listeners that feed the local-topics lookup. One turns a settings check into a
 * single fresh location on an Rx emitter. The other stores last-known locations. Both write found
 * locations into LocalTopicHelper's cache.
 */
package app.location

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.OnSuccessListener
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * With the settings met, asks the provider for a fresh location and emits it. A null location
 * emits nothing, leaving the lookup's timeout to end the stream.
 */
internal class LocationSettingsListener(
    private val locationProvider: FusedLocationProviderClient,
    private val cancelToken: CancellationToken,
    private val emitter: ObservableEmitter<Location>
) : OnSuccessListener<LocationSettingsResponse> {

    override fun onSuccess(response: LocationSettingsResponse) {
        // Balanced power accuracy is asked for. The caller's cancellation token can end the
        // request, and failures of this task add no listener, so they emit nothing.
        locationProvider.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancelToken)
            .addOnSuccessListener { location: Location? ->
                if (location != null) {
                    // The cache is updated before emitting, so subscribers that read it see the
                    // new location.
                    LocalTopicHelper.setCachedLocation(location)
                    emitter.onNext(location)
                    // At most one location is emitted, after which the stream completes.
                    emitter.onComplete()
                }
            }
    }
}

/** Caches the provider's last known location when location updates start. */
internal class LocationSuccessListener private constructor() : OnSuccessListener<Location> {

    /**
     * A null last-known location leaves the cache as it was.
     */
    override fun onSuccess(location: Location?) {
        if (location != null) {
            LocalTopicHelper.setCachedLocation(location)
        }
    }

    companion object {
        /**
         * The listener keeps no state, so one shared instance serves every call.
         */
        val instance = LocationSuccessListener()
    }
}
