// Stand-in for Google Play services' LocationRequest (play-services-location), which needs the
// Play services host program: how often and how precisely locations are wanted.
package com.google.android.gms.location;

public final class LocationRequest {
    private final long minUpdateIntervalMillis;

    private LocationRequest(Builder builder) {
        minUpdateIntervalMillis = builder.minUpdateIntervalMillis;
    }

    /** The shortest time between two updates. */
    public long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    public static final class Builder {
        private long minUpdateIntervalMillis;

        /**
         * Only the shortest interval is kept here; Play services also keeps this interval, as
         * getIntervalMillis.
         */
        public Builder(long intervalMillis) {
            this.minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        /** Every enabled provider serves, whatever the priority. */
        public Builder setPriority(int priority) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
