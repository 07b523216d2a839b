/*
 * Posts and cancels three kinds of notifications, each getting its context from
 * SRApplication.getInstance(). The location-off notification is ongoing and gated by the
 * "key_fhlon" preference, which setEnableLocationOffNotification writes. The reminder-triggered
 * notification is rebuilt on each call from the activated-reminder ID list in shared preferences:
 * it is cancelled when the list is empty, shows the single reminder for one entry and shows a
 * count for several. Each new-reminder notification uses its reminder's objectId hashCode as its
 * notification ID, so removeNewReminderNotification cancels it by the same value.
 */
package com.bratanor.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.bratanor.activities.ActivityPendingReminders;
import com.bratanor.activities.ActivityReminderDetails;
import com.bratanor.activities.LocationOffActivity;
import com.bratanor.application.SRApplication;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.receivers.CancelReminderTriggerNotificationBroadcastReceiver;
import com.bratanor.receivers.GpsStatusBroadcastReceiver;
import com.bratanor.services.FloatingWindowService;
import com.bratanor.socialreminder.R;

import java.util.ArrayList;

public class NotificationUtils {

    public static final int ID_LOCATION_OFF_NOTIFICATION = 100;
    public static final int ID_REMINDER_TRIGGER_NOTIFICATION = 101;
    public static final int ID_REMINDER_NEW_REMINDER_NOTIFICATION = 102;

    public static void makeLocationOffNotification() {
        // The preference defaults to true, so this notification is shown unless it was turned off;
        // once it is off, nothing is posted.
        if (!SharedPrefsUtils.get("key_fhlon", true)) {
            return;
        }

        SRApplication context = SRApplication.getInstance();
        Intent locationOffIntent = new Intent(SRApplication.getInstance(), LocationOffActivity.class);
        locationOffIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // refreshes it rather than creating another.
        PendingIntent sendIntent = PendingIntent.getActivity(context, 0, locationOffIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        // Visibility and color are Lollipop APIs, so only this branch sets them; public visibility
        // shows the full content on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.Builder nb = new Notification.Builder(context);
                nb.setVisibility(Notification.VISIBILITY_PUBLIC);
                nb.setSmallIcon(R.drawable.ic_icon_location_off);
                nb.setColor(ContextCompat.getColor(context, R.color.theme_primary));
                nb.setAutoCancel(false);
                nb.setContentTitle(context.getString(R.string.location_is_off));
                nb.setContentText(context.getString(R.string.cannot_receive_location));
                nb.setContentIntent(sendIntent);
            notification = nb.build();

        } else {
            Notification.Builder nb = new Notification.Builder(context);
                nb.setSmallIcon(R.drawable.ic_icon_location_off);
                nb.setAutoCancel(false);
                nb.setContentTitle(context.getString(R.string.location_is_off));
                nb.setContentText(context.getString(R.string.cannot_receive_location));
                nb.setContentIntent(sendIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nb.setColor(ContextCompat.getColor(context, R.color.theme_primary));
                notification = nb.build();
            } else {
                // getNotification works on API levels below Jelly Bean, where build is not
                // available.
                notification = nb.getNotification();
            }
        }
        // NO_CLEAR and ONGOING_EVENT stop the user from dismissing it; in this class it goes away
        // only through removeLocationOffNotification or setEnableLocationOffNotification(false),
        // and posting again under the same ID replaces it instead of stacking.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notificationManger.notify(ID_LOCATION_OFF_NOTIFICATION, notification);
    }

    public static void removeLocationOffNotification() {
        SRApplication context = SRApplication.getInstance();
        NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManger.cancel(ID_LOCATION_OFF_NOTIFICATION);
    }

    /**
     * Stores the setting first; disabling cancels the notification at once, while enabling asks
     * GpsStatusBroadcastReceiver to re-check the location state instead of posting directly.
     */
    public static void setEnableLocationOffNotification(boolean enable) {
        SharedPrefsUtils.put("key_fhlon", enable);
        if (!enable) {
            SRApplication context = SRApplication.getInstance();
            NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManger.cancel(ID_LOCATION_OFF_NOTIFICATION);
        } else {
            // update if required
            GpsStatusBroadcastReceiver.updateLocationState(SRApplication.getInstance(), true);
        }
    }

    /**
     * Call after the activated-reminder list changes so that the notification matches it; it is
     * cancelled when CollectionUtils reports the list empty.
     */
    public static void updateReminderTriggeredNotification() {

        SRApplication context = SRApplication.getInstance();

        // Defaults to false, so a tap opens ActivityPendingReminders unless this preference is
        // set.
        boolean shouldTriggerFloatingWindow = SharedPrefsUtils.get(
                "key_is_fwe",
                false
        );

        ArrayList<String> list = SharedPrefsUtils.getActivatedRemindersList();

        // Remove Notification
        if (CollectionUtils.isEmpty(list)) {
            clearReminderTriggeredNotification();
            return;
        }

        // Open the floating window if enabled, else the pending reminders screen.
        PendingIntent sIntent;

        if (shouldTriggerFloatingWindow) {
            // The "popupopencontent" extra goes to FloatingWindowService; request code 0 with
            // FLAG_UPDATE_CURRENT means each call reuses and updates the same PendingIntent.
            Intent fwIntent = new Intent(context, FloatingWindowService.class);
            fwIntent.putExtra("popupopencontent", true);
            sIntent = PendingIntent.getService(context, 0, fwIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent commitIntent = new Intent(context, ActivityPendingReminders.class);
            // NEW_TASK is needed because the context is the application rather than an activity,
            // and CLEAR_TASK discards any existing task so the pending list opens fresh.
            commitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            sIntent = PendingIntent.getActivity(context, 0, commitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Cancel intent; not attached to the notification.
        Intent cancelIntent = new Intent(context, CancelReminderTriggerNotificationBroadcastReceiver.class);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder nb = new Notification.Builder(context);
            nb.setSmallIcon(R.drawable.ic_icon_reminder_white_no_padding);
            nb.setAutoCancel(true);
            nb.setContentIntent(sIntent);

        // A sound is set only when a non-empty URI string is stored; with none stored, the builder
        // gets no sound.
        String soundUri = SharedPrefsUtils.get("k_notification_sound_uri", "");
        if (!TextUtils.isEmpty(soundUri)) {
            Uri sound = Uri.parse(soundUri);
            nb.setSound(sound);

        }
        // Vibration and high priority are applied only from Jelly Bean up, with vibration on
        // unless "ks_vibrate" is stored false; color and category are added only from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            if (SharedPrefsUtils.get("ks_vibrate", true)) {
                nb.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            nb.setPriority(Notification.PRIORITY_HIGH);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nb.setColor(ContextCompat.getColor(context, R.color.theme_primary));
                nb.setCategory(Notification.CATEGORY_REMINDER);
            }
        }

        if (list.size() == 1) {
            // Assumes the stored ID still resolves to a reminder, since the result is used without
            // a check; a missing summary shows as empty text, and the sender's picture is added
            // only when one is returned.
            ReminderObject reminder = ReminderObject.getReminderById(list.get(0));
            nb.setContentTitle(reminder.getFieldSenderName());
            String text = reminder.getFieldSummary();
            nb.setContentText((TextUtils.isEmpty(text)) ? "" : text);

            Bitmap icon = PicassoUtils.getFacebookProfilePicture100x100dp(reminder.getFieldSenderId());
            if (icon != null) {
                nb.setLargeIcon(icon);
            }
        } else {
            nb.setContentTitle(context.getString(R.string.notification_multi_title));
            StringBuilder sb = new StringBuilder();
            // With three IDs the text reads you_have, 3 and reminders_to_approve joined by single
            // spaces.
            sb.append(context.getString(R.string.you_have)).append(" ")
                    .append(list.size()).append(" ")
                    .append(context.getString(R.string.reminders_to_approve));
            nb.setContentText(sb);
        }

        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification = nb.build();
        } else {
            notification = nb.getNotification();
        }

        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // While ActivityPendingReminders.mIsShowing is true nothing is posted, and a notification
        // already shown is left as it was rather than updated.
        if(!ActivityPendingReminders.mIsShowing) notificationManger.notify(ID_REMINDER_TRIGGER_NOTIFICATION, notification);
    }

    private static void clearReminderTriggeredNotification() {
        SRApplication context = SRApplication.getInstance();
        NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManger.cancel(ID_REMINDER_TRIGGER_NOTIFICATION);
    }

    /**
     * Cancels by the same objectId hashCode that makeNewReminderNotification posts under, so the
     * reminder's objectId must be non-null.
     */
    public static void removeNewReminderNotification(ReminderObject reminder) {
        SRApplication context = SRApplication.getInstance();
        NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManger.cancel(reminder.getObjectId().hashCode());
    }

    public static void makeNewReminderNotification(ReminderObject reminder) {

        Context context = SRApplication.getInstance().getApplicationContext();
        String summary = reminder.getFieldSummary();
        // Uses NotificationCompat, so setColor needs no API check here; the summary falls back to
        // the empty_summary_notification string, and the default notification sound is always set.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
            nb.setContentTitle(context.getString(R.string.from_header) + " " + reminder.getFieldSenderName());
            nb.setContentText((TextUtils.isEmpty(summary))? context.getString(R.string.empty_summary_notification) : summary);

        nb.setColor(ContextCompat.getColor(context, R.color.theme_primary));
        nb.setAutoCancel(true);

        Uri soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        nb.setSound(soundURI);

        Bitmap icon = PicassoUtils.getFacebookProfilePicture100x100dp(reminder.getFieldSenderId());
        if (icon != null) {
            nb.setLargeIcon(icon);
        }
        nb.setSmallIcon(R.drawable.ic_icon_add_reminder_white_no_padding);

        Intent commitIntent = new Intent(context, ActivityReminderDetails.class);
        commitIntent.putExtra("objectId",reminder.getObjectId());
        commitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the objectId hashCode as the request code gives each reminder its own
        // PendingIntent; with one shared code, FLAG_UPDATE_CURRENT would overwrite the "objectId"
        // extra of an earlier reminder's intent with the newest one.
        PendingIntent sIntent = PendingIntent.getActivity(context, reminder.getObjectId().hashCode(), commitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        nb.setContentIntent(sIntent);

        NotificationManagerCompat notificationManger = NotificationManagerCompat.from(context);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = nb.build();
        } else {
            notification = nb.getNotification();
        }
        // Posting under the hashCode lets notifications for different reminders coexist, while
        // posting the same reminder again replaces its earlier notification.
        notificationManger.notify(reminder.getObjectId().hashCode(), notification);
    }


}
