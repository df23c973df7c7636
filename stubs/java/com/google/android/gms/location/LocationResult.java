// Stand-in for Google Play services' LocationResult (play-services-location), which needs the
// Play services host program: the locations one update delivers.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    /**
     * This stub holds one location, while Play services' result can list several.
     */
    private final Location lastLocation;

    LocationResult(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
