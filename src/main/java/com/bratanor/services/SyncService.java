/*
 * Synchronises reminders, groups, the ignore list and locations in that fixed order, and each step
 * runs only if the one before it returned true. The first failure ends the run early. notifyUI is
 * called once on each return path and clears the initial-sync flag. The UI is told of completion
 * only when all four syncs succeeded.
 */
package com.bratanor.services;

import android.app.IntentService;
import android.content.Intent;

import com.bratanor.parse.objects.GroupObject;
import com.bratanor.parse.objects.IgnoreListObject;
import com.bratanor.parse.objects.LocationObject;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.utils.NotifyUtils;
import com.bratanor.utils.SharedPrefsUtils;

public class SyncService extends IntentService {

	private static final String TAG = SyncService.class.getSimpleName();

	public static final int WAIT_TIME_FOR_SERVER_EXCEEDED = 1010;

	public SyncService() {
		super(TAG);
	}

	public SyncService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// ---------------------
		// ***** REMINDER ******
		// ---------------------
		boolean rResultCode = ReminderObject.syncAllReminders(this);
		if (!rResultCode) {
			notifyUI(rResultCode);
			return;
		}

		// -----------------
		// ***** GROUP *****
		// -----------------
		boolean gResultCode = GroupObject.syncAllGroups(this);
		if (!gResultCode) {
			notifyUI(gResultCode);
			return;
		}

		// -----------------
		// ***** IGNORE LIST *****
		// -----------------
		boolean iResultCode = IgnoreListObject.SyncMyIgnoreList(this);
		if (!iResultCode) {
			notifyUI(iResultCode);
			return;
		}

		// --------------------
		// ***** LOCATION *****
		// --------------------
		boolean lResultCode = LocationObject.syncMyLocationObjects(this);
		if (!lResultCode) {
			notifyUI(lResultCode);
			return;
		}

		// Reached only when all four syncs succeeded, so lResultCode is true here and the UI is
		// notified.
		notifyUI(lResultCode);
	}

	/**
	 * helper method which puts boolean k_initial_sync = false then notifies the ui
	 * if the result code is true
	 * 
	 * @param resultCode
	 */
	private void notifyUI(boolean resultCode) {

		// The flag is cleared on failure too, so it does not stay set after a failed first sync.
		SharedPrefsUtils.put("k_initial_sync", false);

		if (resultCode) {
			NotifyUtils.notifySyncCompletedToUI(resultCode);
		}
	}
}
