/*
 * Forwards Parse push payloads to the new-reminders service. Null intents, empty actions, other
 * actions and pushes without a data string are dropped.
 */
package com.bratanor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bratanor.services.NewRemindersIntentService;
import com.bratanor.utils.LogUtils;

public class ObjectiveParseNewReminderPushBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = ObjectiveParseNewReminderPushBroadcastReceiver.class.getSimpleName();

	private static final String ACTION_NEW_REMINDER = "com.bratanor.action.new.reminder";

	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtils.d(TAG, "ObjectiveParseNewReminderPushBroadcastReceiver", "started");

		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (TextUtils.isEmpty(action)) {
			return;
		}

		// The empty check above matters here, because switching on a null String throws
		// NullPointerException.
		switch (action) {

			case "com.parse.push.intent.RECEIVE":

				String pushData = intent.getStringExtra("com.parse.Data");

				if (TextUtils.isEmpty(pushData)) {
					return;
				}

				Intent service = new Intent(context, NewRemindersIntentService.class);
				service.putExtra("com.parse.Data", pushData);

				context.startService(service);

				break;
		}
	}
}
