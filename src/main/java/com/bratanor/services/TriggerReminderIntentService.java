/*
 * Marks a reminder as triggered. It records the reminder's objectId in the stored list of
 * activated reminders, looks the reminder up and refreshes the triggered-reminder notification.
 * When the floating window preference is on, it also starts FloatingWindowService for that
 * reminder. The wake lock of the starting wakeful broadcast is released last.
 */
package com.bratanor.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.NotificationUtils;
import com.bratanor.utils.SharedPrefsUtils;

public class TriggerReminderIntentService extends IntentService {

    private static final String TAG = TriggerReminderIntentService.class.getSimpleName();

    public TriggerReminderIntentService() {
        super(TAG);
    }

    public TriggerReminderIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        LogUtils.d(TAG, "TriggerReminderIntentService", "started");

        final String objectId = intent.getStringExtra("objectId");

        SharedPrefsUtils.addToActivatedRemindersList(objectId);

        ReminderObject.getReminderById(objectId);

        NotificationUtils.updateReminderTriggeredNotification();
        // Defaults to false, so the floating window stays off until the preference is stored as
        // true.
        if (SharedPrefsUtils.get(SharedPrefsUtils.KEY_IS_FLOATING_WINDOW_ENABLED, false)) {
            FloatingWindowService.startChatHeads(objectId);
        }
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
