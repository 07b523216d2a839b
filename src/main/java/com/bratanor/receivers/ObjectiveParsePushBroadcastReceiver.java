/*
 * Extends the Parse push receiver but overrides the push callback to only log, so incoming pushes
 * raise no notification through it. The other members build a reminder notification. A static
 * helper downloads a Facebook profile picture for the large icon, and a private builder picks the
 * small icon by reminder type. The builder posts each notification under a counter that grows by
 * one per notification.
 */
package com.bratanor.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bratanor.activities.ActivityMain;
import com.bratanor.application.SRApplication;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.FacebookUtils;
import com.bratanor.utils.LogUtils;
import com.parse.ParsePushBroadcastReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ObjectiveParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {

	private static final String TAG = ObjectiveParsePushBroadcastReceiver.class.getSimpleName();

	/**
	 * This static counter is shared by all instances and serves as both the PendingIntent request
	 * code and the notification id. Each notification therefore gets its own entry and content
	 * intent instead of replacing the previous one. It starts at 0 in each new process.
	 */
	private static int mNumOfPendingNotifications = 0;

	private static final String ACTION_NEW_REMINDER = "com.bratanor.action.new.reminder";

	private static final String PARSE_DATA = "com.parse.Data";

	private static final String GROUP_REMINDERS = "groupReminders";

	public enum Action {
		ActionNewReminder(0);

		Action(int value) {}
	}

	@Override
	protected void onPushReceive(Context context, Intent intent) {

		Log.d(TAG, "onPushReceive()");
	}

	/**
	 * Builds the picture URL from the user id, opens a connection and decodes the stream, blocking
	 * the calling thread on network I/O. It returns null when the URL is malformed, the download
	 * fails, or the data cannot be decoded.
	 */
	public static Bitmap getFacebookProfilePicture(String userID) {

		URL imageURL = null;

		try {

			imageURL = new URL(FacebookUtils.getImageUrl(userID));

		} catch (MalformedURLException e) {

			LogUtils.e(TAG, LogUtils.TAG_RECEIVE_REMINDER, e);
		}

		if (imageURL != null) {

			try {

				InputStream inputStream = imageURL.openConnection().getInputStream();
				// The inner finally closes the stream even if decoding throws. A failure while
				// closing is caught by the outer IOException handler.
				try {
					return BitmapFactory.decodeStream(inputStream);
				} finally {
					inputStream.close();
				}

			} catch (IOException e) {

				LogUtils.e(TAG, LogUtils.TAG_RECEIVE_REMINDER, e);
			}
		}

		return null;
	}

	private void makeNotificationRing() {

		Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone ringtone = RingtoneManager.getRingtone(SRApplication.getInstance(), notificationUri);
		if (ringtone != null) {
			ringtone.play();
		}
	}

	private void makeNotification(Bitmap bmpIcon, String sender, int reminderType, String message) {

		SRApplication srApplication = SRApplication.getInstance();

		// An empty sender becomes "unknown" in the title and an empty message falls back to a
		// fixed prompt. Auto-cancel removes the notification once it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(srApplication)
				.setContentTitle(getSenderName(sender) + " Sent you a reminder")
				.setContentText(TextUtils.isEmpty(message) ? "Tap to open Social Reminder" : message).setAutoCancel(true)
				.setGroup(GROUP_REMINDERS).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		if (bmpIcon != null) {

			builder.setLargeIcon(bmpIcon);
		}

		int smallIcon;

		// 0 is a timed reminder, 1 a location reminder
		switch (reminderType) {

			case 0:

				smallIcon = R.drawable.circle_drawable_timed;
				break;

			case 1:

				smallIcon = R.drawable.circle_drawable_location;
				break;

			default:

				smallIcon = android.R.color.transparent;
				break;
		}

		if (smallIcon > 0) {

			builder.setSmallIcon(smallIcon);
		}

		Intent resultIntent = new Intent(srApplication, ActivityMain.class);

		mNumOfPendingNotifications++;

		PendingIntent resultPendingIntent = PendingIntent.getActivity(srApplication, mNumOfPendingNotifications, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);

		NotificationManager notificationManager = (NotificationManager) srApplication
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(mNumOfPendingNotifications, builder.build());

	}

	private String getSenderName(String sender) {

		return TextUtils.isEmpty(sender) ? "unknown" : sender;
	}
}
