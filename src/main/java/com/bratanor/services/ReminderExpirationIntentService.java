/*
 * Hands the objectId from the intent to ReminderObject.onReminderExpired on a background worker
 * thread. It then releases the wake lock held for the wakeful broadcast that started the service.
 */
package com.bratanor.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.utils.LogUtils;

public class ReminderExpirationIntentService extends IntentService {

    private static final String TAG = ReminderExpirationIntentService.class.getSimpleName();

    public ReminderExpirationIntentService() {
        super(TAG);
    }

    public ReminderExpirationIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.d(TAG, "ReminderExpirationIntentService", "started");
        // The id is passed on as read, so a missing extra gives null to onReminderExpired.
        final String objectId = intent.getStringExtra("objectId");
        ReminderObject.onReminderExpired(objectId);
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
