/*
 * Passes the GPS status from the intent to ReminderObject.reTriggerActivatedLocationReminders on
 * the IntentService worker thread.
 */
package com.bratanor.services;

import android.app.IntentService;
import android.content.Intent;

import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.utils.LogUtils;

/**
 * This class re-triggers activated location reminders according to the GPS status
 */
public class ReTriggerActivatedLocationReminders extends IntentService {

    private static final String TAG = ReTriggerActivatedLocationReminders.class.getSimpleName();

    public ReTriggerActivatedLocationReminders() {
        super(TAG);
    }

    public ReTriggerActivatedLocationReminders(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        LogUtils.d(TAG, "ReTriggerActivatedLocationReminders", "started");
        // A missing k_gps_status extra is read as false.
        ReminderObject.reTriggerActivatedLocationReminders(intent.getBooleanExtra("k_gps_status", false));
    }
}
