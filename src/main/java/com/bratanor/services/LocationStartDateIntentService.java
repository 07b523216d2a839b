/*
 * Looks up the reminder named by the intent's objectId and activates it through
 * ReminderObject.activateReminder. It then releases the wake lock of the wakeful broadcast that
 * started the service.
 */
package com.bratanor.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.utils.LogUtils;

public class LocationStartDateIntentService extends IntentService {

    private static final String TAG = LocationStartDateIntentService.class.getSimpleName();

    public LocationStartDateIntentService() {
        super(TAG);
    }

    public LocationStartDateIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        LogUtils.d(TAG, "LocationStartDateIntentService", "started");

        String objectId = intent.getStringExtra("objectId");

        ReminderObject reminder = ReminderObject.getReminderById(objectId);
        // Passes the flags false and true, unlike the false and false that
        // NewRemindersIntentService passes when a new reminder arrives.
        ReminderObject.activateReminder(reminder, false, true);

        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
