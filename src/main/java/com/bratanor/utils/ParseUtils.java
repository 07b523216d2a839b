/*
 * Links Facebook sign-in, Parse access control and Parse push for reminders. A Facebook login
 * result is exchanged for a Parse session, and every outcome reaches the caller's LogInCallback.
 * Each user's push channel is "id" followed by the Facebook id: setupInstallation subscribes this
 * device to it, unSetupInstallation drops it, and sendPushNotificationToRecipients builds the same
 * names for the recipients. The ACL helpers make the current Parse user the owner, then widen
 * access to listed friends or give everyone read access.
 */
package com.bratanor.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.bratanor.custom.objects.GraphUser;
import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.parse.objects.ReminderObject;
import com.parse.LogInCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParsePush;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtils {

    private static final String TAG = "ParseUtils";

    /**
     * Subscription and sending both use this prefix; changing it cuts devices already subscribed
     * under the old names off from new sends.
     */
    public static final String CHANNEL_PREFIX = "id";

    /**
     * The ACL constructor makes the current user the owner with read and write access; the loop
     * then adds each other listed user. The current user is skipped by equals, and an empty list
     * gives an owner-only ACL.
     */
    public static ParseACL getFriendsACL(List<ParseUser> friends) {
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        for (ParseUser user : friends) {
            if (!user.equals(ParseUser.getCurrentUser())) {
                // grant read/write access to each other user in the list
                acl.setReadAccess(user, true);
                acl.setWriteAccess(user, true);
            }
        }
        return acl;
    }

    /**
     * Logs a user in via Facebook
     *
     * @param activity Activity to register the callback from Facebook
     * @param cm       CallbackManager
     */
    public static void ParseFacebookLogin(final Activity activity, CallbackManager cm, final LogInCallback logInCallback) {
        // The handler is registered on cm before the login starts, so the result has a receiver.
        // The activity must forward onActivityResult to cm, or no callback fires. Success, cancel
        // and error all end in logInCallback.done; failures pass a null user and a ParseException.
        LoginManager.getInstance().registerCallback(cm, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                if (accessToken != null) {
                    // Parse trades the Facebook token for a Parse user in the background and calls
                    // logInCallback itself.
                    ParseFacebookUtils.logInInBackground(loginResult.getAccessToken(), logInCallback);
                } else {
                    logInCallback.done(null, new ParseException(new Throwable("AccessToken is null")));
                }
            }

            @Override
            public void onCancel() {
                logInCallback.done(null, new ParseException(new Throwable("login to Facebook has cancelled")));
            }

            @Override
            public void onError(FacebookException exception) {
                logInCallback.done(null, new ParseException(exception));
            }
        });

        // Only public_profile is requested here, not the wider set getPermissions returns.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    public static Collection<String> getPermissions() {
        return Arrays.asList("public_profile", "user_friends");
    }

    public static void setupInstallation(GraphUser user) {
        if (user != null) {
            String facebookId = user.getId();
            if (!TextUtils.isEmpty(facebookId)) {
                // Example: Facebook id 12345 subscribes to channel "id12345", the same name
                // convertToChannelsList builds when a reminder goes to this user.
                ParsePush.subscribeInBackground(CHANNEL_PREFIX + facebookId);
                Log.d(TAG, "registered user with ID:" + facebookId);
            }
        }
    }

    public static void unSetupInstallation(GraphUser user) {
        if (user != null) {
            String facebookId = user.getId();
            if (!TextUtils.isEmpty(facebookId)) {
                try {
                    ParsePush.unsubscribeInBackground(CHANNEL_PREFIX + facebookId);
                    Log.d(TAG, "registered user with ID:" + facebookId);
                } catch (Exception e) {
                    // A failed unsubscribe is logged under the logout flow and swallowed, so
                    // logout goes on.
                    LogUtils.e(TAG, LogUtils.TAG_FLOW_LOGOUT, e);
                }
            }
        }
    }


    private static String getMyChannelName() {
        return CHANNEL_PREFIX + CurrentUser.getInstance().getFacebookId();
    }

    public static ParseACL getFriendlyACL() {
        // allow public read access, as the senders and recipients of a notification are not known here.
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        acl.setPublicReadAccess(true);
        return acl;
    }

    /**
     * The push goes to each recipient's channel except the current user's, with the reminder id as
     * the alert and a JSON payload. send blocks until Parse answers; the result is true on
     * success, or false after the ParseException is logged.
     */
    public static boolean sendPushNotificationToRecipients(ReminderObject reminder) {

        // Notification Message
        List<String> recipinetsIds = new ArrayList<>(reminder.getFieldRecipientsIds());
        // do not send notification to self
        String meFacebookId = CurrentUser.getInstance().getFacebookId();
        // Removing from a copy leaves the reminder's own list unchanged, and remove drops only the
        // first match. Example: recipients [A, me, B] become channels [idA, idB].
        if (recipinetsIds.contains(meFacebookId)) {
            recipinetsIds.remove(meFacebookId);
        }
        LinkedList<String> channelList = convertToChannelsList(recipinetsIds);
        ParsePush push = new ParsePush();
        push.setChannels(channelList);
        push.setMessage(reminder.getFieldId());

        //Extras
        JSONObject data = null;
        try {
            data = new JSONObject();
            data.put("objectId", reminder.getFieldId());
            data.put("sender_fb_id", reminder.getFieldSenderId());
            data.put("sender_display_name", reminder.getFieldSenderName());
            data.put("trigger", reminder.getFieldTrigger());
            // getSummary cuts the message to at most 99 characters.
            data.put("summary", getSummary(reminder));
        } catch (JSONException e) {
            LogUtils.e(TAG, LogUtils.TAG_SEND_REMINDER, e);
        }
        if (data != null) {
            push.setData(data);
        }

        try {
            push.send();
            return true;
        } catch (ParseException e) {
            LogUtils.e(TAG, LogUtils.TAG_SEND_PUSH_NEW_REMINDER, e);
            return false;
        }
    }

    /**
     * A null or empty message gives "". substring(0, 99) keeps the first 99 characters of a longer
     * message; a shorter one makes it throw, and the catch keeps it whole. Example: a
     * 150-character message gives 99 characters, a 40-character one stays at 40.
     */
    private static String getSummary(ReminderObject reminder) {
        String summary = reminder.getFieldMessage();
        if (TextUtils.isEmpty(summary)) {
            summary = "";
        } else {
            try {
                summary = summary.substring(0, 99);
            } catch (IndexOutOfBoundsException e) {
                // shorter messages are kept whole
            }
        }
        return summary;
    }

    /**
     * Keeps order and duplicates; an empty input gives an empty channel list.
     */
    private static LinkedList<String> convertToChannelsList(List<String> fbIdsList) {
        LinkedList<String> channelsList = new LinkedList<>();
        for (String facebookId : fbIdsList) {
            channelsList.add(CHANNEL_PREFIX + facebookId);
        }
        return channelsList;
    }

    /**
     * True when no token is stored, as before any login, or when the stored token has expired.
     */
    public static boolean isAccessTokenInvalid() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        return at == null || at.isExpired();
    }
}
