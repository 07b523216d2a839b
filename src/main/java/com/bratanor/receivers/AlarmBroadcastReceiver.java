/*
 * Routes an alarm broadcast to one of three intent services and starts it under a wake lock. The
 * service is picked by which marker extra the alarm intent carries, and the alarm's extras are
 * copied onto the service intent so the service sees the same data.
 */
package com.bratanor.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bratanor.services.LocationStartDateIntentService;
import com.bratanor.services.ReminderExpirationIntentService;
import com.bratanor.services.TriggerReminderIntentService;
import com.bratanor.utils.LogUtils;

public class AlarmBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = AlarmBroadcastReceiver.class
			.getSimpleName();

	public static final String GEO_FENCE_DATA = "geoFenceData";

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.d(TAG, "AlarmBroadcastReceiver", "started");

        Intent intentService = null;

		// Expiration is checked before start date, so an intent carrying both goes to the
		// expiration service. An intent with neither marker is treated as a reminder trigger.
		if (intent.hasExtra("abstract_expiration")) {

            intentService = new Intent(context,
                    ReminderExpirationIntentService.class);

		} else if (intent.hasExtra("abstract_start_date")) {

                intentService = new Intent(context,
                        LocationStartDateIntentService.class);

        } else {
            intentService = new Intent(context,
                    TriggerReminderIntentService.class);
        }

        intentService.putExtras(intent.getExtras());
        startWakefulService(context, intentService);
	}
}
