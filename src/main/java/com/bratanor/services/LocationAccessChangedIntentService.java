/*
 * Shows or clears the location-off notification to match the location access state carried in the
 * intent. It runs on the IntentService worker thread and then releases the wake lock of the
 * wakeful broadcast.
 */
package com.bratanor.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bratanor.utils.LogUtils;
import com.bratanor.utils.NotificationUtils;

public class LocationAccessChangedIntentService extends IntentService {

    private static final String TAG = LocationAccessChangedIntentService.class.getSimpleName();

    public LocationAccessChangedIntentService() {
        super(TAG);
    }

    public LocationAccessChangedIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        LogUtils.d(TAG, "LocationAccessChangedIntentService", "started");

        // A missing extra reads as false, so an intent without the status is treated as location
        // off and posts the notification.
        boolean isLocationOn = intent.getBooleanExtra("k_location_access_status", false);

        if(isLocationOn){
            NotificationUtils.removeLocationOffNotification();
        } else {
            NotificationUtils.makeLocationOffNotification();
        }
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
