package com.bratanor.utils;

import com.google.android.gms.location.Geofence;

public class GeoFenceUtils {

    /**
     * transitionTypes is a bitwise OR of Geofence.GEOFENCE_TRANSITION_* flags, and radius is in
     * metres. Coordinates are passed to the builder as received. Returns the built geofence for the
     * caller to register.
     */
    public static Geofence addGeoFence(String id, int transitionTypes, double latitude, double longitude, int radius) {
        return new Geofence.Builder()
                // Set the request ID of the geofence. This is a string to identify this
                // geofence.
                .setRequestId(id)

                        // Set the circular region of this geofence.
                .setCircularRegion(
                        latitude,
                        longitude,
                        radius
                )

                        // Set the expiration duration of the geofence; this geofence never expires.
                .setExpirationDuration(Geofence.NEVER_EXPIRE)

                        // Set the transition types of interest. Alerts are only generated for these
                        // transitions.
                .setTransitionTypes(transitionTypes)
                
                // Create the geofence.
                .build();
    }
}
