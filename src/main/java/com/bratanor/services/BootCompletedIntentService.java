/*
 * Runs reminder work after the device boots, on the IntentService worker thread, by calling
 * ReminderObject.onBootCompleted.
 */
package com.bratanor.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.utils.LogUtils;

public class BootCompletedIntentService extends IntentService {

    private static final String TAG = BootCompletedIntentService.class.getSimpleName();

    public BootCompletedIntentService() {
        super(TAG);
    }

    public BootCompletedIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        LogUtils.d(TAG, "BootCompletedIntentService", "started");
        ReminderObject.onBootCompleted();
        // Releases the wake lock taken when this intent was started wakefully; it comes after the
        // reminder work so the device stays awake until that work returns.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
