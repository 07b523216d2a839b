/*
 * Registers one receiver for the close-system-dialogs broadcast while watching, and turns the
 * reason extra of each broadcast into a call on the listener: onHomePressed for a Home press,
 * onHomeLongPressed for recent apps. startWatch and stopWatch register and unregister on the same
 * context given at construction. The listener can be set or replaced at any time, because the
 * receiver reads it on each broadcast.
 */
package com.bratanor.custom.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports Home presses and Home long presses (recent apps) through the system dialogs close
 * broadcast, so it also works from a Service.
 */
public class HomeWatcher {

	/**
	 * The system puts the reason for closing its dialogs in this extra. Only the two values below
	 * are acted on; any other reason is ignored.
	 */
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

	private final Context mContext;
	private OnHomePressedListener mListener;
	/**
	 * Non-null only while watching.
	 */
	private BroadcastReceiver mReceiver;

	public interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	public HomeWatcher(Context context) {
		mContext = context;
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		mListener = listener;
	}

	public void startWatch() {
		// A second startWatch while watching does nothing, so the receiver is never registered
		// twice.
		if (mReceiver == null) {
			mReceiver = new InnerReceiver();
			mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}
	}

	/**
	 * Does nothing when not watching.
	 */
	public void stopWatch() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			// Cleared so that a later startWatch registers a new receiver.
			mReceiver = null;
		}
	}

	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
			// A broadcast with no reason is dropped, and so is any broadcast that arrives before a
			// listener is set.
			if (reason == null || mListener == null) {
				return;
			}
			if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
				mListener.onHomePressed();
			} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
				mListener.onHomeLongPressed();
			}
		}
	}
}
