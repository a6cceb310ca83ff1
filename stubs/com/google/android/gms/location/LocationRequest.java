// Stand-in for Google Play services' LocationRequest: the GPS provider behind the stand-in's
// FusedLocationProviderClient takes its interval and distance; the other settings have no effect here.
package com.google.android.gms.location;

public class LocationRequest {
    long intervalMillis;
    float minUpdateDistanceMeters;

    public LocationRequest setInterval(long millis) {
        intervalMillis = millis;
        return this;
    }

    /**
     * Ignores its argument, unlike Play services, where it sets the fastest update interval;
     * setPriority and the Builder's other setters likewise ignore theirs.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public static class Builder {
        private final LocationRequest request = new LocationRequest();

        public Builder(long intervalMillis) {
            request.intervalMillis = intervalMillis;
        }

        public Builder setPriority(int priority) {
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            request.minUpdateDistanceMeters = meters;
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long millis) {
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        public LocationRequest build() {
            return request;
        }
    }
}
