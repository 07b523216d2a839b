package com.google.android.gms.location;

/** Stand-in for Play services' Geofence (there is no Play services host here to register it with). */
public interface Geofence {

    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {

        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Keeps only the request id and checks nothing; Play services throws when the id, region,
         * transitions or expiration are unset.
         */
        public Geofence build() {
            final String id = requestId;
            return () -> id;
        }
    }
}
