// Stand-in for Google Play services' LocationSettingsRequest (play-services-location), which
// needs the Play services host program: the requests whose settings are checked. Any request is
// met when a location provider is enabled.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
