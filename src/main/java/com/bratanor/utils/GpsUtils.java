/*
 * Answers three location-settings questions. It checks whether the GPS provider is on, whether GPS
 * or the network provider is on, and whether the system location mode is high accuracy.
 */
package com.bratanor.utils;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.bratanor.application.SRApplication;

public class GpsUtils {

    private static final String TAG = GpsUtils.class.getSimpleName();

    public static boolean isGpsEnabled(Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        try {
            enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(IllegalArgumentException ignored) {}
        return enabled;

    }

    public static boolean isLocationModeHighAccuracyEnabled(Context context) {
        return getLocationMode(context) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    }

    /**
     * Reads the setting through the application singleton's content resolver. A missing setting is
     * logged and returns -1, which matches no LOCATION_MODE constant, so
     * isLocationModeHighAccuracyEnabled returns false.
     */
    private static int getLocationMode(Context context) {
        int locationMode;
        try {
            locationMode = Settings.Secure.getInt(SRApplication.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            LogUtils.e(TAG, null, e);
            return -1;
        }
        return locationMode;
    }


    public static boolean isLocationAccessEnabled(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );
        boolean enabled = false;
        // OR-ing the two checks gives true when either GPS or the network provider is enabled.
        enabled |= manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        enabled |= manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return enabled;
    }
}
