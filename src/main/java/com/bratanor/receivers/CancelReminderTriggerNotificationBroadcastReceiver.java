/*
 * Only logs that a broadcast arrived; it reads nothing from the intent and starts no service, even
 * though it extends the wakeful receiver.
 */
package com.bratanor.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bratanor.utils.LogUtils;

public class CancelReminderTriggerNotificationBroadcastReceiver extends
		WakefulBroadcastReceiver {

	private static final String TAG = CancelReminderTriggerNotificationBroadcastReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.d(TAG, "onReceive", "started");
	}
}
