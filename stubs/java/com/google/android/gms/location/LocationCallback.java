// Stand-in for Google Play services' LocationCallback (play-services-location), which needs the
// Play services host program: receives the updates of requestLocationUpdates.
package com.google.android.gms.location;

import android.location.LocationListener;

public abstract class LocationCallback {
    /** What the stand-in client registers with Android's LocationManager for this callback. */
    final LocationListener listener = location -> onLocationResult(new LocationResult(location));

    /**
     * Play services' callback also has onLocationAvailability.
     */
    public void onLocationResult(LocationResult result) {
    }
}
