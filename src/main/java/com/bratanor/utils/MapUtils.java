/*
 * Location helpers built on Google Maps types: converting a platform Location to a LatLng,
 * geocoding an address string, building a static-map thumbnail URL and handing a position to an
 * external map app.
 */
package com.bratanor.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class MapUtils {
    private static final String TAG = "MapUtils";

    /**
     * Returns null when the location is null or fails isPositionValid, so callers must handle null
     * in both cases.
     */
    public static LatLng setMyLocation(Location myLocation) {
        if (myLocation != null) {
            double lon = myLocation.getLongitude();
            double lat = myLocation.getLatitude();

            LatLng currentLatLng = new LatLng(lat, lon);
            if (isPositionValid(currentLatLng)) {
                return currentLatLng;
            }
        }

        return null;
    }

    public static boolean isPositionValid(LatLng currentLatLng) {
        // Any coordinate exactly 0.0 counts as invalid, so latitude 0.0 with longitude 34.8 is
        // rejected, as is 0.0,0.0.
        return (currentLatLng.latitude != 0.0 && currentLatLng.longitude != 0.0);
    }

    /**
     * Returns null when offline or when the lookup throws IOException; otherwise it returns the
     * Geocoder list, which holds at most one match and may be empty. The call blocks while the
     * lookup runs.
     */
    public static List<Address> getLocationsFromAddresses(Context context, String addressToSearch){
        if (!NetworkUtils.hasConnectivity(context)){
            return null;

        }
        Geocoder geocoder = new Geocoder(context);
        List<Address> addresses = null;
        try {

            addresses = geocoder.getFromLocationName(addressToSearch, 1);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return addresses;
    }

    public static String getGoogleMapThumbnailUrl(LatLng latLng, int width, int height) {
        // With scale 2 the image is twice the requested size in pixels, so width 200 and height
        // 100 yield a 400x200 image; %7C is an encoded pipe that separates the marker's style,
        // label and position.
        return  "http://maps.google.com/maps/api/staticmap?" +
                        "&scale=" + 2 +
                        "&zoom=" + 15 +
                        "&size=" + width + "x" + height +
                        "&sensor=false" +
                        "&maptype=roadmap" +
                        "&markers=color:blue%7Clabel:O%7C" + latLng.latitude + "," + latLng.longitude;
    }

    /**
     * Returns false without starting anything when no installed app resolves the geo intent.
     */
    public static boolean startNavAppForLocation(Context context, LatLng latLng) {
        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse("geo:?q="+latLng.latitude+", "+latLng.longitude);

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        // Start in a new task, since the context may not be an activity
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Attempt to start an activity that can handle the Intent
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
            return true;
        } else {
            return false;
        }
    }
}
