/*
 * Routes error and debug messages to android.util.Log, with each overload of e() formatting its
 * input and deciding whether to log at all. Exception and AdError errors are logged in any build,
 * while ParseException and plain-text errors are logged only in debug mode. A ParseException with
 * an invalid session token is never logged; instead it starts a logout and then the login screen.
 * mSyncObjc and mHasAlreadyLoggedOut are shared across calls so that one bad session leads to one
 * logout. toast() shows a short message through the application instance.
 */
package com.bratanor.utils;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.bratanor.application.SRApplication;
import com.bratanor.parse.objects.CurrentUser;
import com.parse.ParseException;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {

    private static final String CLASS_TAG = "class_tag";
    private static final String FLOW_TAG = "flow_tag";
    private static final String MESSAGE_TAG = "message";
    private static final String LOG_EVENT = "log_events";

    public static String TAG_FLOW_LOGOUT = "LogoutFlow";
    public static String TAG_FLOW_LOGIN = "LoginFlow";

    public static String TAG_FIND_ACL_USERS_FROM_CLOUD = "findAclUsersFromCloude";

    public static String TAG_FETCH_REMINDERS = "fetchRemindersFlow";
    public static String TAG_FETCH_FRIENDS = "fetchFriendsFlow";
    public static String TAG_FETCH_GROUPS = "fetchGroupsFlow";
    public static String TAG_FETCH_LOCATION_LIST = "fetchLocationList";
    public static String TAG_FETCH_REMINDER = "fetchReminder";
    public static String TAG_FETCH_IGNORE_LIST = "fetchIgnoreList";

    public static String TAG_SEND_REMINDER = "sendReminderFlow";
    public static String TAG_RECEIVE_REMINDER = "receiveReminderFlow";
    public static String TAG_COUNT_ACTIVEREMINDERS = "fetchRemindersFlow";
    public static String TAG_UPDATE_ACTIVATED_REMINDER = "updateActivatedReminderFlow";

    public static String TAG_INVITE_TO_APP = "InviteToAppFlow";

    public static String TAG_SAVE_REMINDER_TO_CLOUD = "saveReminderToCloud";

    public static String TAG_SAVE_REMINDER_TO_LOCAL_DB = "saveReminderToLocalDB";
    public static String TAG_GET_REMINDERS_FROM_LOCAL_DB = "getRemindersFromLocalDB";
    public static String TAG_DELETE_REMINDER_FROM_LOCAL_DB = "deleteReminderFromLocalDB";
    public static String TAG_REMOVE_REMINDER_FROM_LOCAL_DB = "removeReminderFromLocalDB";
    public static String TAG_SAVE_LOCATION_TO_LOCAL_DB = "saveLocationToLocalDB";
    public static String TAG_SAVE_GROUP_TO_LOCAL_DB = "saveGroupToLocalDB";
    public static String TAG_SAVE_IGNORE_LIST_TO_LOCAL_DB = "saveIgnoreListToLocalDB";

    public static String TAG_PIN_REMINDER_TO_LOCAL = "PinReminderToLocal";
    public static String TAG_LOAD_LOCATION = "LoadLocationFlow";
    public static final String TAG_DEACTIVATE_REMINDER = "deactivateReminder";

    public static String TAG_IS_IN_IGNORE_LIST = "isInIgnoreList";

    public static String TAG_SEND_PUSH_NEW_REMINDER = "SendPushNewReminderToRecipients";
    public static String TAG_SAVE_INSTALLATION_DUE_TO_CONNECTIVITY = "saveInstallationDueToConnectivity";

    public static String TAG_FLOW_LOAD_AD_ERROR = "loadAdError";
    
    public static final String TAG_PARSE_JSON_ARRAY_FRIENDS_LIST = "parseJsonArrayFriendsList";
    /**
     * Lock for the check-and-set of mHasAlreadyLoggedOut, so two threads reporting an invalid
     * token at once cannot both start a logout.
     */
    private static Object mSyncObjc = new Object();
    private static boolean mHasAlreadyLoggedOut;

    /**
     * Skips null exceptions; otherwise logs the optional message and the full printed stack trace,
     * without the debug-mode check that the ParseException overload applies.
     */
    public static void e(String tag, String message, Exception e) {
        if (e == null) {
            return;
        }

        // A non-empty message becomes a prefix, so message "save failed" gives "save failed - "
        // followed by the trace; a null or empty message gives the trace alone.
        String errorTxt = (TextUtils.isEmpty(message) ? "" : message + " - ") + getStackTrace(e);
        Log.e(tag, errorTxt);
    }
    
    public static void e(String tag, String message, AdError ex) {
        if (ex == null) {
            return;
        }

        // Formats the ad error's message, then "Error Code: " and its code on a new line, in place
        // of a stack trace.
        String errorTxt = (TextUtils.isEmpty(message) ? "" : message + " - ") + ex.getErrorMessage() + "\n"+ "Error Code: " + ex.getErrorCode();
        Log.e(tag, errorTxt);
    }

    public static void e(String tag, String message, final ParseException e) {
        if (e == null) {
            return;
        }

        if (isInvalidSessionToken(e)) {
            // mHasAlreadyLoggedOut is set as the logout starts, so later invalid-token errors of
            // the same session are dropped without logging. A login since then (logout clears
            // KEY_IS_LOGGED_IN, login sets it) lets an invalid token log out again.
            synchronized (mSyncObjc) {
                if (!mHasAlreadyLoggedOut || SharedPrefsUtils.get(SharedPrefsUtils.KEY_IS_LOGGED_IN, false)) {
                    mHasAlreadyLoggedOut = true;
                    // Logout is asynchronous; the login activity starts only from its callback,
                    // after logout has finished.
                    CurrentUser.getInstance().logout(new CurrentUser.LogOutCallback() {
                        @Override
                        public void onLogOutFinished() {
                            ActivityUtils.startLoginActivity();
                        }
                    });
                }
            }
            // Invalid-token errors return here in every case, so they are never written to the
            // log, even in debug mode.
            return;
        }

        if (!Utils.isDebugMode()) {
            return;
        }

        String errorTxt = (TextUtils.isEmpty(message) ? "" : message + " - ") + getStackTrace(e);
        Log.e(tag, errorTxt);
    }

    private synchronized static boolean isInvalidSessionToken(ParseException e) {
        return e.getCode() == ParseException.INVALID_SESSION_TOKEN;
    }

    /**
     * Debug-only; a null or empty message is dropped.
     */
    public static void e(String tag, String message) {
        if (!Utils.isDebugMode()) {
            return;
        }

        if (TextUtils.isEmpty(message)) {
            return;
        }

        Log.e(tag, message);
    }

    public static void e(String tag, String extraDetails, String message) {
        if (!Utils.isDebugMode()) {
            return;
        }

        // Only a null message is dropped, so an empty one still logs; extraDetails "sync" and
        // message "timeout" give "sync - timeout".
        if (message == null) {
            return;
        }

        String errorTxt = (TextUtils.isEmpty(extraDetails) ? "" : extraDetails + " - ") + message;
        Log.e(tag, errorTxt);
    }

    /**
     * Not gated on debug mode; the tag joins both parts, so classTag "MapUtils" and flowTag
     * "LoadLocationFlow" log under "MapUtils:LoadLocationFlow".
     */
    public static void d(String classTag, String flowTag, String message) {
        Log.d(classTag + ":" + flowTag, message);
    }

    /**
     * Captures printStackTrace output, including any cause chain, as a string instead of writing
     * it to standard error.
     */
    private static String getStackTrace(Exception exception) {
        final StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void toast(String message) {
        // Any exception from building or showing the toast, such as one from calling on a thread
        // without a Looper, is swallowed, and the message is lost.
        try {
            Toast.makeText(SRApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Ignore.
        }
    }
}
