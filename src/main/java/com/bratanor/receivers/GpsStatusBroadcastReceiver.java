/*
 * Detects changes in location access and GPS state whenever any broadcast arrives. The last seen
 * value of each is stored in shared preferences, and a service starts only when the current value
 * differs from the stored one. Location is checked first, and both static methods can be called
 * from elsewhere.
 */
package com.bratanor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratanor.services.LocationAccessChangedIntentService;
import com.bratanor.services.ReTriggerActivatedLocationReminders;
import com.bratanor.utils.GpsUtils;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.SharedPrefsUtils;

public class GpsStatusBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = GpsStatusBroadcastReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtils.d(TAG, "GpsStatusBroadcastReceiver", "started");

        updateLocationState(context, false);
        updateGpsState(context);
	}

    public static void updateGpsState(Context context) {

        // Skipped until the sync flag is set, so no GPS state is stored or acted on before then.
        if (!SharedPrefsUtils.get("k_is_sync_completed",
                false)) {
            return;
        }

        boolean currentGpsStatus = GpsUtils.isGpsEnabled(context);
        // Defaulting to the opposite of the current value makes the first check with nothing
        // stored count as a change.
        boolean previousStatus = SharedPrefsUtils.get("k_gps_status",
                !currentGpsStatus);

        if (currentGpsStatus != previousStatus) {

            SharedPrefsUtils.put("k_gps_status", currentGpsStatus);

            Intent intent = new Intent(context,
                    ReTriggerActivatedLocationReminders.class);
            intent.putExtra("k_gps_status", currentGpsStatus);

            context.startService(intent);
        }
    }

    public static void updateLocationState(Context context, boolean isForced) {

        if (!SharedPrefsUtils.get("k_is_logged_i",
                false)) {
            return;
        }

        boolean currentLocationStatus = GpsUtils.isLocationAccessEnabled(context);
        boolean previousStatus = SharedPrefsUtils.get("k_location_access_status",
                !currentLocationStatus);

        // isForced starts the service and rewrites the stored value even when nothing changed.
        if ((currentLocationStatus != previousStatus)
                || isForced) {

            SharedPrefsUtils.put("k_location_access_status", currentLocationStatus);

            Intent intent = new Intent(context,
                    LocationAccessChangedIntentService.class);
            intent.putExtra("k_location_access_status", currentLocationStatus);

            context.startService(intent);
        }
    }
}
