/*
 * Keeps the app's settings, flags and reminder id sets in one private SharedPreferences file named
 * by a string resource, reached through the application instance so no caller needs a Context.
 * Scalar values go through overloaded put and get methods. Three string sets hold snoozed, waiting
 * and activated reminder ids; their add, remove and lookup methods skip duplicates. Each write
 * uses commit, so it is on disk when the call returns, and adding to the activated set also sends
 * a broadcast through NotifyUtils.
 */
package com.bratanor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratanor.application.SRApplication;
import com.bratanor.socialreminder.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SharedPrefsUtils {

    private static final String TAG = "SharedPrefsUtils";

    /**
     * These strings are the stored keys; renaming one leaves old values behind under the previous
     * key.
     */
    public static final String KEY_CACHED_USER_FACEBOOK_ID = "key_c_user_fid";
    public static final String KEY_CACHED_USER_FACEBOOK_NAME = "key_c_user_name";
    public static final String KEY_HAS_CONNECTIVITY = "k_has_connectivity";
    public static final String KEY_IS_SYNC_COMPLETED = "k_is_sync_completed";
    public static final String KEY_IS_INITIAL_SYNC = "k_initial_sync";

    public static final String KEY_SET_VIBRATE = "ks_vibrate";
    public static final String KEY_SET_SHOW_NOTIFICATION_ON_NEW_REMINDER = "ks_setshownotificationonnewreminder";
    public static final String KEY_GPS_HIGH_ACCURACY_ENABLED = "k_gps_status";

    public static final String KEY_INSTALLATION_UPDATED = "k_installation_updated";
    public static final String KEY_VERSION = "k_version";
    public static final String KEY_IS_FLOATING_WINDOW_ENABLED = "key_is_fwe";
    public static final String KEY_ENABLE_LOCATION_OFF_NOTIFICATION = "key_fhlon";
    public static final String KEY_IS_LOGGED_IN = "k_is_logged_i";
    public static final String KEY_WAITING_LIST = "k_waiting_list";
    public static final String KEY_SNOOZED_LIST = "k_snoozed_list";
    public static final String KEY_SOUND = "k_sound";
    public static final String KEY_LOCATION_PERMISSION_BLOCKED = "key_location_p_blocked";
    public static final String KEY_CONTACT_PERMISSION_BLOCKED = "key_contactsn_p_blocked";
    public static final String KEY_LOCATION_PERMISSION_GRANTED = "key_location_p_granted";
    public static final String KEY_LOCATION_ACCESS_ENABLED = "k_location_access_status";
    public static final String KEY_NOTIFICATION_SOUND_NAME = "k_notification_sound_name";
    public static final String KEY_NOTIFICATION_SOUND_URI = "k_notification_sound_uri";

    /**
     * Private, so the activated set is reachable only through the methods at the end of this
     * class.
     */
    private static final String KEY_ACTIVATED_REMINDERS_IDS = "key_activated_reminders_list";

    public static void onLogout(){
        // Clears every key in the file, settings included, not just login data.
        SharedPreferences.Editor edit = getEditor();
        edit.clear();
        edit.commit();
    }

    /**
     * value is unboxed, so it must not be null.
     */
    public static void put(String name, Boolean value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putBoolean(name, value);
        edit.commit();
    }

    /**
     * Returns defaultValue when the key is absent; a key stored with another type makes getBoolean
     * throw ClassCastException.
     */
    public static boolean get(String name, Boolean defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(name, defaultValue);
    }

    //region SnoozeList

    /**
     * shows whether reminderId is among snoozed reminders list
     */
    public static boolean isInSnoozeList(String reminderId) {

        // A missing or empty set means the id is not snoozed.
        Set<String> snoozeList = getSharedPreferences().getStringSet(KEY_SNOOZED_LIST, null);
        if (CollectionUtils.isEmpty(snoozeList))
            return false;
        return snoozeList.contains(reminderId);
    }

    public static void removeFromSnoozeList(String reminderId) {
        SharedPreferences.Editor editor = getEditor();
        Set<String> snoozeList = getSharedPreferences().getStringSet(KEY_SNOOZED_LIST, null);
        if (CollectionUtils.isEmpty(snoozeList)) {
            return;
        }

        // Writes only when the id was actually present. The set the preferences return must not
        // be changed in place (commit would see no change), so a copy is changed and stored.
        snoozeList = new HashSet<>(snoozeList);
        // remove returns false for an absent id, which skips both the write and the log.
        if (snoozeList.remove(reminderId)) {
            editor.putStringSet(KEY_SNOOZED_LIST, snoozeList);
            editor.commit();

            LogUtils.d(TAG, "removeFromSnoozeList()", "reminder removed from snoozed list");
        }
    }

    public static void addToSnoozeList(String reminderId) {
        SharedPreferences.Editor editor = getEditor();
        Set<String> snoozeList = getSharedPreferences().getStringSet(KEY_SNOOZED_LIST, null);
        // With no stored set a new one is made; an id already present returns without writing, so
        // repeated calls commit only once.
        if (snoozeList == null) {
            snoozeList = new HashSet<>();
        } else {
            if (snoozeList.contains(reminderId)) {
                LogUtils.d(TAG, "addToSnoozeList()", "reminder already in snooze list");
                return;
            }
            // The set is copied before the add, for the same reason as in removeFromSnoozeList.
            snoozeList = new HashSet<>(snoozeList);
        }

        // No Duplication.
        snoozeList.add(reminderId);
        editor.putStringSet(KEY_SNOOZED_LIST, snoozeList);
        editor.commit();

        LogUtils.d(TAG, "addToSnoozeList()", "reminder added to snooze list");
    }

    //endregion

    //region WaitingList

    public static void removeFromWaitingList(String reminderId) {
        // Same steps as removeFromSnoozeList, on the waiting set; an absent id leaves the stored
        // set untouched.
        SharedPreferences.Editor editor = getEditor();
        Set<String> waitingList = getSharedPreferences().getStringSet(KEY_WAITING_LIST, null);
        if (CollectionUtils.isEmpty(waitingList)) {
            return;
        }

        // Writes only when the id was actually present. A copy is changed, as in removeFromSnoozeList.
        waitingList = new HashSet<>(waitingList);
        if (waitingList.remove(reminderId)) {
            editor.putStringSet(KEY_WAITING_LIST, waitingList);
            editor.commit();

            LogUtils.d(TAG, "removeFromWaitingList()", "reminder removed from waiting list");
        }
    }

    public static void addToWaitingList(String reminderId) {
        SharedPreferences.Editor editor = getEditor();
        Set<String> waitingList = getSharedPreferences().getStringSet(KEY_WAITING_LIST, null);
        // Mirrors addToSnoozeList: it creates the set if none is stored, returns early on a
        // duplicate, and otherwise copies, adds and commits.
        if (waitingList == null) {
            waitingList = new HashSet<>();
        } else {
            // in list, skip
            if (waitingList.contains(reminderId)) {
                LogUtils.d(TAG, "addToSnoozeList()", "reminder already in waiting list");
                return;
            }
            waitingList = new HashSet<>(waitingList);
        }

        // No Duplication.
        waitingList.add(reminderId);
        editor.putStringSet(KEY_WAITING_LIST, waitingList);
        editor.commit();

        LogUtils.d(TAG, "addToWaitingList()", "reminder added to waiting list");
    }

    public static boolean isInWaitingList(String reminderId) {
        // A missing or empty set means the id is not waiting.
        Set<String> waitingList = getSharedPreferences().getStringSet(KEY_WAITING_LIST, null);
        if (CollectionUtils.isEmpty(waitingList))
            return false;
        return waitingList.contains(reminderId);
    }
    //endregion

    public static void put(String key, long value) {
        // The overload is picked by the value's static type, so an int literal goes to the int
        // version; reading it back then needs get with an int default, because getLong on an int
        // key throws ClassCastException.
        SharedPreferences.Editor edit = getEditor();
        edit.putLong(key, value);
        edit.commit();
    }

    public static void put(String key, int value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putInt(key, value);
        edit.commit();
    }

    public static long get(String key, long defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getLong(key, defaultValue);
    }

    public static int get(String key, int defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(key, defaultValue);
    }

    public static void put(String key, String value) {
        SharedPreferences.Editor edit = getEditor();
        edit.putString(key, value);
        edit.commit();
    }

    public static String get(String key, String defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        // Returns defaultValue, which may be null, when the key is absent.
        return prefs.getString(key, defaultValue);
    }

    private static SharedPreferences.Editor getEditor() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.edit();
    }

    private static SharedPreferences getSharedPreferences() {
        // Every method here resolves the same file, named by R.string.preference_file_key.
        Context context = SRApplication.getInstance();
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    public static void addToActivatedRemindersList(String remindeObjectId) {
        SharedPreferences.Editor editor = getEditor();
        // An id already stored returns early, with no write and no broadcast.
        Set<String> activatedRemindersList = getSharedPreferences().getStringSet(KEY_ACTIVATED_REMINDERS_IDS, new HashSet<String>());
        if (activatedRemindersList == null) {
            activatedRemindersList = new HashSet<>();
        } else if (activatedRemindersList.contains(remindeObjectId)) {
            // local db already updated
            return;
        }
        // No Duplication.
        activatedRemindersList.add(remindeObjectId);
        editor.remove(KEY_ACTIVATED_REMINDERS_IDS);
        editor.commit();
        editor.putStringSet(KEY_ACTIVATED_REMINDERS_IDS, activatedRemindersList);
        editor.commit();

        // The broadcast comes after both commits, so a receiver that reads the list sees the new
        // id.
        NotifyUtils.notifyUIOnReminderAddedToActivationList();
    }

    public static void removeFromActivatedRemindersList(String remindeObjectId) {
        SharedPreferences.Editor editor = getEditor();
        Set<String> activatedRemindersList = getSharedPreferences().getStringSet(KEY_ACTIVATED_REMINDERS_IDS, null);
        // A missing set or an absent id returns without any write.
        if (activatedRemindersList == null || !activatedRemindersList.contains(remindeObjectId)) {
            // reminder not in activation list.
            return;
        }
        activatedRemindersList.remove(remindeObjectId);
        editor.remove(KEY_ACTIVATED_REMINDERS_IDS);
        editor.commit();
        editor.putStringSet(KEY_ACTIVATED_REMINDERS_IDS, activatedRemindersList);
        editor.commit();
    }

    public static ArrayList<String> getActivatedRemindersList() {
        // Returns null, not an empty list, when nothing is stored, so callers must check for null;
        // otherwise it returns a new list in no particular order.
        Set<String> activatedRemindersList = getSharedPreferences().getStringSet(KEY_ACTIVATED_REMINDERS_IDS, null);
        if (CollectionUtils.isEmpty(activatedRemindersList)) {
            return null;
        }

        ArrayList<String> list = new ArrayList<>();

        for (String remindeObjectId : activatedRemindersList) {
            list.add(remindeObjectId);
        }

        return list;
    }

    public static int getActivatedRemindersListCount() {
        // Gives 0 when the set is missing or empty, so callers need no null check as with
        // getActivatedRemindersList.
        Set<String> activatedRemindersList = getSharedPreferences().getStringSet(KEY_ACTIVATED_REMINDERS_IDS, null);
        if (CollectionUtils.isEmpty(activatedRemindersList)) {
            return 0;
        }
        return activatedRemindersList.size();
    }

    public static void clearActivatedRemindersList() {
        // Removes only the activated set; the snoozed and waiting sets and all flags stay.
        SharedPreferences.Editor editor = getEditor();
        editor.remove(KEY_ACTIVATED_REMINDERS_IDS);
        editor.commit();
    }
}
