// Stand-in for Google Play services' location Priority (play-services-location), which needs
// the Play services host program: the priorities a location request asks for.
package com.google.android.gms.location;

public final class Priority {
    /**
     * Play services defines further priorities beside this one.
     */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private Priority() {
    }
}
