package app.location

import android.location.Location
import flipboard.model.flapresponse.NearbyLocationResponse
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/**
 * Defines how location data should be mapped to a nearby location observable.
 * Implements Function interface for use in RxJava operations.
 */
object NearbyLocationMapper : Function<Location, ObservableSource<out NearbyLocationResponse>> {

    /**
     * Create an observable for fetching nearby locations based on the provided location.
     *
     * @param location The location data to use as coordinates for the network call.
     * @return An observable that emits the nearby locations response.
     */
    fun fetchNearbyLocations(location: Location): ObservableSource<out NearbyLocationResponse> {
        // The client is read on every call, so each request uses the current flapClient.
        // Coordinates are passed as the Location's degrees, unchanged.
        return FlipboardManager.instance.flapClient.api.getNearbyLocations(location.latitude, location.longitude)
    }

    /**
     * The entry point for the operator.
     * Delegates the work to the fetchNearbyLocations method.
     */
    override fun apply(location: Location): ObservableSource<out NearbyLocationResponse> {
        return fetchNearbyLocations(location)
    }
}
