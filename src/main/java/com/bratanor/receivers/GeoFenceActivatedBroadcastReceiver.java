/*
 * Decides whether a geofence transition should fire a location reminder, then passes it to the
 * trigger service with the original extras plus a location trigger marker. The decision combines
 * four things: the reminder's configured action, the transition direction, and how recently the
 * fence was registered. It also uses two per-reminder lists kept in shared preferences. The
 * waiting list defers a trigger until a later matching transition, and the snooze list makes a
 * snoozed reminder skip one qualifying transition.
 */
package com.bratanor.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.services.TriggerReminderIntentService;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.SharedPrefsUtils;

import java.util.Calendar;

public class GeoFenceActivatedBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = GeoFenceActivatedBroadcastReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(final Context context, final Intent intent) {

		LogUtils.d(TAG, "GeoFenceActivatedBroadcastReceiver", "started");

		// Only intents carrying the "entering" extra are handled as transitions; anything else is
		// dropped.
		if (!intent.hasExtra("entering")) {
			return;
		}

		LogUtils.d(TAG, "GeoFenceActivatedBroadcastReceiver",
				"found proximity alarm");

		String reminderId = intent.getStringExtra("objectId");

		boolean isEntering = intent.getBooleanExtra(
				"entering", false);

		int triggerLocationAction = intent.getIntExtra(
				"trigger_location_action", -1);

		boolean isSnoozed = intent.getBooleanExtra(
				"isSnoozed", false);

		long triggerItemRegistrationTime = intent.getLongExtra(
				"triggerRegistrationTime", -1);

		boolean isNeededToDelayTrigger = false;

		// Transitions within three minutes of registration are delayed
		if (triggerItemRegistrationTime > 0) {

			isNeededToDelayTrigger = Calendar.getInstance().getTimeInMillis()
					- triggerItemRegistrationTime <= 180000;
		}

		if (triggerLocationAction == -1) {

			LogUtils.e(TAG, "invalid location action (-1).");
			return;
		}

		boolean inSnoozeList = SharedPrefsUtils.isInSnoozeList(reminderId);
		boolean inWaitingList = SharedPrefsUtils.isInWaitingList(reminderId);

		// A matching transition inside the delay window is parked on the waiting list instead of
		// firing. The next matching transition finds the id there, removes it and falls through to
		// trigger, even if it is still inside the window.
		if (triggerLocationAction == ReminderObject.TransitionType.ACTION_UPON_ENTER.getValue()
				&& isEntering && !inWaitingList && isNeededToDelayTrigger) {

			SharedPrefsUtils.addToWaitingList(reminderId);
			return;

		} else if (triggerLocationAction == ReminderObject.TransitionType.ACTION_UPON_EXIT
				.getValue() && !isEntering && !inWaitingList
				&& isNeededToDelayTrigger) {

			SharedPrefsUtils.addToWaitingList(reminderId);
			return;

		} else if (triggerLocationAction == ReminderObject.TransitionType.ACTION_UPON_ENTER
				.getValue() && isEntering && inWaitingList) {

			SharedPrefsUtils.removeFromWaitingList(reminderId);

		} else if (triggerLocationAction == ReminderObject.TransitionType.ACTION_UPON_EXIT
				.getValue() && !isEntering && inWaitingList) {

			SharedPrefsUtils.removeFromWaitingList(reminderId);

		} else if (triggerLocationAction == ReminderObject.TransitionType.ACTION_INSIDE
				.getValue() && !isEntering) {

			return;

		} else if (triggerLocationAction == ReminderObject.TransitionType.ACTION_OUTSIDE.getValue()
				&& isEntering) {

			return;

		} else if (triggerLocationAction == ReminderObject.TransitionType.ACTION_UPON_ENTER
				.getValue() && !isEntering) {

			SharedPrefsUtils.addToWaitingList(reminderId);
			return;

		} else if (triggerLocationAction == ReminderObject.TransitionType.ACTION_UPON_EXIT
				.getValue() && isEntering) {

			SharedPrefsUtils.addToWaitingList(reminderId);
			return;
		}

		// A snoozed reminder's first qualifying transition is only recorded in both lists; the
		// next one clears both and triggers.
		if (isSnoozed && !inSnoozeList) {

			SharedPrefsUtils.addToSnoozeList(reminderId);
			SharedPrefsUtils.addToWaitingList(reminderId);
			return;

		} else if (isSnoozed && inSnoozeList) {

			SharedPrefsUtils.removeFromSnoozeList(reminderId);
			SharedPrefsUtils.removeFromWaitingList(reminderId);
		}

		LogUtils.d(TAG, "Reminder triggered", "isEntering = " + isEntering);

		Intent intentService = new Intent(context,
				TriggerReminderIntentService.class);
		Bundle extras = intent.getExtras();

		if (extras != null) {
			intentService.putExtras(extras);
		}

		intentService.putExtra("trigger",
				ReminderObject.Trigger.LOCATION.getValue());

		startWakefulService(context, intentService);
	}
}
