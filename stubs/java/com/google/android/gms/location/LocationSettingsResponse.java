// Stand-in for Google Play services' LocationSettingsResponse (play-services-location), which
// needs the Play services host program: the answer of a settings check that passed.
package com.google.android.gms.location;

/**
 * Play services' response also reports the settings states.
 */
public final class LocationSettingsResponse {
}
