/*
 * Handles a push payload that announces a new reminder. onHandleIntent parses the JSON in the
 * com.parse.Data extra and reads the fields under its alert object. It then loads the reminder by
 * objectId and activates it. After that it may post a status notification, depending on the
 * preference that shouldShowNotification reads, and it tells the UI about the new reminder. The
 * wake lock of the starting wakeful broadcast is released at the end, whether or not a reminder
 * was found.
 */
package com.bratanor.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.NotificationUtils;
import com.bratanor.utils.NotifyUtils;
import com.bratanor.utils.SharedPrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRemindersIntentService extends IntentService {

    private static final String TAG = NewRemindersIntentService.class.getSimpleName();

    public NewRemindersIntentService() {
        super("RemindersService");
    }

    public NewRemindersIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        LogUtils.d(TAG, "NewRemindersIntentService", "started");

        String remObjectId = null, sender_fb_id = null, sender_display_name = null, summary = null;
        int trigger = ReminderObject.Trigger.NONE.getValue();

        // Fields are read in order, and the first JSONException stops parsing, so fields read
        // before it keep their values. If objectId itself is missing, remObjectId stays null and
        // nothing is activated.
        try {
            JSONObject obj = new JSONObject(intent.getStringExtra("com.parse.Data"));
            obj = obj.getJSONObject("alert");
            remObjectId         = (String) obj.get("objectId");
            sender_fb_id        = (String) obj.get("sender_fb_id");
            sender_display_name = (String) obj.get("sender_display_name");
            trigger             = (int) obj.get("trigger");
            summary             = (String) obj.get("summary");

        }catch(JSONException e){
            LogUtils.e(TAG, LogUtils.TAG_RECEIVE_REMINDER, e);
        }

        if(!TextUtils.isEmpty(remObjectId)) {

            ReminderObject reminder = ReminderObject.getReminderById(remObjectId, this);

            // A lookup that returns null skips activation, the notification and the UI update, but
            // the wake lock is still released below.
            if(reminder != null){

                ReminderObject.activateReminder(reminder, false, false);

                if(shouldShowNotification()) {
                    NotificationUtils.makeNewReminderNotification(reminder);
                }

                NotifyUtils.notifyUIOnNewReminder(remObjectId, this);
            }


        }
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    /*
	 * **********************************************************************************************************************************************************************************
	 * ********************************************************************************* H E L P E R S
	 * **************************************************************************************************************************************************************************************************************************************************
	 */
    /**
     * helper method which returns whether to show status notification or not
     */
    private boolean shouldShowNotification() {

        // Defaults to false, so no notification is shown until the preference is stored as true.
        return SharedPrefsUtils.get("ks_setshownotificationonnewreminder", false);
    }
}
