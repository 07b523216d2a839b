/*
 * Drives real app screens under Robolectric against a local Parse server. Each test seeds rows and
 * checks results through the server's REST API with the master key, signs in through the Facebook
 * account selected by system properties, and polls with waitFor until background saves, syncs and
 * services have landed. Names carry a nanoTime tag, so the assertions see only the test's own rows
 * on a shared backend.
 */
package com.bratanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratanor.activities.ActivityLogin;
import com.bratanor.activities.ActivityMain;
import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.parse.objects.GroupObject;
import com.bratanor.parse.objects.IgnoreListObject;
import com.bratanor.parse.objects.LocationObject;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.SharedPrefsUtils;
import com.facebook.AccessToken;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.rey.material.app.Dialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** Log in, sync after login, silent re-login, forced logout, log out. */
public class AccountJobsTest extends AppTestBase {

    /**
     * A test that points login at an accounts file would otherwise leave it in force for the next
     * test.
     */
    @After
    public void clearAccountsFile() {
        System.clearProperty("facebook.accounts");
    }

    @Test
    public void launcherOpensLoginAndLoginSetsUpTheUser() throws Exception {
        // Picks the Facebook id the login answers with. The same id is then expected back in the
        // prefs, on the _User row and in the installation's channels.
        System.setProperty("facebook.account", "10002");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With no logged-in user, the main screen starts login for a result. The test takes that
        // intent and builds the login screen from it.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, loginIntent).setup().get();

        login.findViewById(R.id.la_loginView).performClick();
        // Login first writes the logged-in flag. The screen finishes only after the services it
        // started have been run.
        waitFor("login", () -> SharedPrefsUtils.get(SharedPrefsUtils.KEY_IS_LOGGED_IN, false));
        runStartedServices();
        waitFor("login screen closed", login::isFinishing);

        // 101 is the result code that is fed back to the main screen further down.
        assertEquals(101, shadowOf(login).getResultCode());
        assertEquals("10002", SharedPrefsUtils.get("key_c_user_fid", ""));
        assertEquals("Bob Brown", SharedPrefsUtils.get("key_c_user_name", ""));
        String userId = ParseUser.getCurrentUser().getObjectId();
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // Polled because the user's facebookId and the installation channel are saved in the
        // background after login. A failed query counts as not yet.
        waitFor("facebookId and channel on the backend", () -> {
            try {
                return "10002".equals(backendFind("_User", "{\"objectId\":\"" + userId + "\"}")
                        .getJSONObject(0).optString("facebookId")) && channels(installationId).contains("\"id10002\"");
            } catch (Exception e) {
                return false;
            }
        });
        // Receiving the login result must leave the main screen open rather than closing it.
        shadowOf(main).receiveResult(loginIntent, 101, null);
        assertFalse(main.isFinishing());
    }

    @Test
    public void refusedTokenShowsLoginFailedAndLoginButtonPathLogsIn() throws Exception {
        // An accounts file whose token the backend refuses, so the first login attempt fails.
        System.setProperty("facebook.accounts", "src/test/resources/facebook-wrong-token.json");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        View loginView = login.findViewById(R.id.la_loginView);

        loginView.performClick();
        // The login view is disabled while a login runs and enabled again once the failure toast
        // is shown.
        assertFalse(loginView.isEnabled());
        String failed = login.getString(R.string.login_failed_try_again);
        waitFor("login failed toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(loginView.isEnabled());
        assertNull(ParseUser.getCurrentUser());

        // The LoginButton has its own callback.
        System.clearProperty("facebook.accounts");
        // With the failing file cleared and a valid account set, this second login is expected to
        // succeed through the other button.
        System.setProperty("facebook.account", "10003");
        login.findViewById(R.id.login_button).performClick();
        waitFor("login", () -> SharedPrefsUtils.get(SharedPrefsUtils.KEY_IS_LOGGED_IN, false));
        runStartedServices();
        waitFor("login screen closed", login::isFinishing);
        assertEquals(101, shadowOf(login).getResultCode());
        assertEquals("10003", SharedPrefsUtils.get("key_c_user_fid", ""));
    }

    @Test
    public void syncAfterLoginPullsTheUsersData() throws Exception {
        // The tag makes every seeded name unique to this run, so each count below matches only the
        // rows seeded here.
        String fbId = "10003", tag = "acct" + System.nanoTime();
        String userId = existingUser(fbId, "token-carol-10003");
        String reminderId = activatedReminder(fbId, "Reminder " + tag);
        backendCreate("GroupObject", new JSONObject().put("groupName", "Group " + tag).put("groupCreator", fbId)
                .put("groupMembers", new JSONArray().put("10001"))
                .put("groupMembersNames", new JSONArray().put("Alice Adams")));
        // The ACL grants read and write only to this user, so the row reaches the device only if
        // the sync queries as that user.
        backendCreate("IgnoreListObject", new JSONObject().put("ignoredFriendId", "10002")
                .put("ignoredFriendName", "Ignored " + tag)
                .put("ACL", new JSONObject().put(userId, new JSONObject().put("read", true).put("write", true))));
        // The 101 places show whether the sync reads past the first page of results.
        List<String> places = new ArrayList<>();
        for (int i = 0; i < 101; i++) { // more than the server's default page of 100
            places.add(backendCreate("LocationObject", new JSONObject().put("LocationObjectCreator", fbId)
                    .put("LocationObjectLocationName", "Place " + tag)
                    .put("LocationObjectLocation", new JSONObject("{\"__type\":\"GeoPoint\",\"latitude\":32.1,\"longitude\":34.8}"))));
        }

        // The local datastore checks right after signIn expect the sync it starts to be done.
        signIn(fbId);

        assertEquals(1, ReminderObject.getQuery().fromLocalDatastore().whereEqualTo("summary", "Reminder " + tag).find().size());
        assertEquals(1, ParseQuery.getQuery(IgnoreListObject.class).fromLocalDatastore().whereEqualTo("ignoredFriendName", "Ignored " + tag).find().size());
        // Counted before the cleanup, so the places are deleted from the backend even when the
        // count turns out wrong.
        int synced = ParseQuery.getQuery(LocationObject.class).fromLocalDatastore().whereEqualTo("LocationObjectLocationName", "Place " + tag).find().size();
        for (String place : places) {
            rest("DELETE", "classes/LocationObject/" + place, null);
        }
        assertEquals(101, synced);
        // The synced reminder must also have had its alarm scheduled.
        assertTrue(hasAlarm(reminderId));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The lists fill asynchronously, so both tabs are polled until a bound row shows each
        // seeded name.
        waitFor("reminders and groups tabs", () -> shows(main, R.id.fmr_recycler_view, "Reminder " + tag)
                && shows(main, R.id.fmg_recycler_view, "Group " + tag));
    }

    @Test
    public void launchWithoutFacebookTokenLogsInAgainSilently() throws Exception {
        signIn("10002");
        String oldSession = ParseUser.getCurrentUser().getSessionToken();
        // The Parse session stays while the Facebook token is dropped. Launching must then log in
        // again without starting another screen, which a new session token shows.
        AccessToken.setCurrentAccessToken(null);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitFor("new session", () -> AccessToken.getCurrentAccessToken() != null
                && !oldSession.equals(ParseUser.getCurrentUser().getSessionToken()));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void revokedSessionLogsOutOnceAndOpensLogin() throws Exception {
        existingUser("10002", "token-bob-10002");
        String reminderId = activatedReminder("10002", "Reminder acct" + System.nanoTime());
        signIn("10002");
        assertTrue(hasAlarm(reminderId));
        // The push starts a new process: no Facebook user is cached in it.
        Field cachedUser = CurrentUser.class.getDeclaredField("mCachedUser");
        cachedUser.setAccessible(true);
        // Nulling the static cache makes the logout path run without a cached Facebook user.
        cachedUser.set(null, null);
        revokeSessionAndPush();
        // A forced logout opens login, drops the Parse user and cancels the reminder's alarm.
        assertEquals(ActivityLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
        assertFalse(hasAlarm(reminderId));

        // A second invalid-session error after the logout must not open login again. The short
        // wait comes before the check that nothing was started.
        LogUtils.e("test", null, new ParseException(ParseException.INVALID_SESSION_TOKEN, "again"));
        waitFor("settle", () -> true);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Logged in again, a revoked session logs out again.
        signIn("10002");
        revokeSessionAndPush();
        assertEquals(ActivityLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
    }

    /** Revokes the current session on the backend; a new-reminder push then makes the app fetch with it. */
    private void revokeSessionAndPush() throws Exception {
        String token = ParseUser.getCurrentUser().getSessionToken();
        // The session row is found by its token and deleted with the master key, so the next
        // request with that token fails as an invalid session.
        String session = backendFind("_Session", "{\"sessionToken\":\"" + token + "\"}").getJSONObject(0).getString("objectId");
        rest("DELETE", "classes/_Session/" + session, null);

        // The payload has the shape of a new-reminder push, and handling it makes the app fetch
        // with the revoked token.
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":{\"objectId\":\"x1\",\"sender_fb_id\":\"10001\","
                        + "\"sender_display_name\":\"Alice Adams\",\"trigger\":0,\"summary\":\"s\"}}");
        app.sendBroadcast(push);
        // The receiver only starts a service, so the wait repeats until runStartedServices has run
        // one. The second wait is for the login screen that the logout opens.
        waitFor("push receiver", () -> { try { return runStartedServices() > 0; } catch (Exception e) { return false; } });
        waitFor("login screen", () -> shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void settingsLogoutClearsEverythingAndOpensLogin() throws Exception {
        String fbId = "10004";
        existingUser(fbId, "token-dan-10004");
        String reminderId = activatedReminder(fbId, "Reminder acct" + System.nanoTime());
        signIn(fbId);
        assertTrue(hasAlarm(reminderId));
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Page 2 of the pager is the settings tab, and its logout view exists only once that page
        // has been created.
        waitFor("settings tab", () -> main.findViewById(R.id.fms_logout) != null);
        main.findViewById(R.id.fms_logout).performClick();
        waitFor("confirm dialog", () -> ShadowDialog.getLatestDialog() != null);
        // Confirms the logout through the dialog's positive action.
        ShadowDialog.getLatestDialog().findViewById(Dialog.ACTION_POSITIVE).performClick();
        waitFor("logout", () -> ParseUser.getCurrentUser() == null && shadowOf(main).peekNextStartedActivity() != null);

        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(hasAlarm(reminderId));
        // Logout also resets the sync flag and empties the local reminders and groups.
        assertFalse(SharedPrefsUtils.get(SharedPrefsUtils.KEY_IS_SYNC_COMPLETED, false));
        assertEquals(0, ReminderObject.getQuery().fromLocalDatastore().find().size());
        assertEquals(0, ParseQuery.getQuery(GroupObject.class).fromLocalDatastore().find().size());
        // Leaving the channel is saved in the background, so it is polled.
        waitFor("channel left", () -> {
            try {
                return !channels(installationId).contains("\"id" + fbId + "\"");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Makes sure the Facebook account has a _User (with its facebookId) on the backend; returns its objectId. */
    private static String existingUser(String fbId, String token) throws Exception {
        // Posting authData to users signs the account up, or returns the _User already linked to
        // it, so repeated runs reuse one row.
        JSONObject auth = new JSONObject().put("facebook", new JSONObject().put("id", fbId).put("access_token", token));
        String id = rest("POST", "users", new JSONObject().put("authData", auth)).getString("objectId");
        // facebookId is written in a separate PUT. The login test reads this same field from
        // _User.
        rest("PUT", "users/" + id, new JSONObject().put("facebookId", fbId));
        return id;
    }

    /** A one-shot timed reminder for tomorrow, sent to and activated by {@code fbId}; returns its objectId. */
    private static String activatedReminder(String fbId, String summary) throws Exception {
        // The same one-element array serves as recipients and activated list, so fbId both
        // receives and has activated the reminder.
        JSONArray me = new JSONArray().put(fbId);
        // trigger_timed is a Parse Date one day ahead, which puts the reminder's alarm in the
        // future.
        return backendCreate("ReminderObject", new JSONObject().put("summary", summary).put("sender_fb_id", fbId)
                .put("sender_display_name", "Me").put("recipients_ids", me).put("activated_users_list", me)
                .put("deleted_users_list", new JSONArray())
                .put("trigger", 0).put("repeat", 0).put("trigger_timed", new JSONObject().put("__type", "Date")
                        .put("iso", Instant.now().plus(Duration.ofDays(1)).toString())));
    }

    private static String channels(String installationId) throws Exception {
        // Returns the channels array as text, or "null" when there is none, so callers test it
        // with contains.
        return String.valueOf(backendFind("_Installation", "{\"installationId\":\"" + installationId + "\"}")
                .getJSONObject(0).optJSONArray("channels"));
    }

    private static String backendCreate(String className, JSONObject object) throws Exception {
        return rest("POST", "classes/" + className, object).getString("objectId");
    }

    private static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        // Every call sends the app id and the master key, which lets it read and delete rows such
        // as _Session that the client cannot.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1338/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "socialReminderApp");
        connection.setRequestProperty("X-Parse-Master-Key", "socialReminderMasterKey");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reads the whole response as one JSON object. An error status makes getInputStream throw,
        // which fails the test or, inside a waitFor lambda, counts as not yet.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private boolean hasAlarm(String reminderId) {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Alarms are matched by the objectId extra saved in their PendingIntent, and alarms
        // without an operation are skipped.
        return shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm -> alarm.operation != null
                && reminderId.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("objectId")));
    }

    /** Whether a list binds a row showing the text. */
    @SuppressWarnings("unchecked")
    private static boolean shows(Activity activity, int listId, String text) {
        RecyclerView list = activity.findViewById(listId);
        RecyclerView.Adapter adapter = list == null ? null : list.getAdapter();
        boolean found = false;
        for (int i = 0; !found && adapter != null && i < adapter.getItemCount(); i++) {
            // Creates and binds a holder for each position without laying out the list, so rows
            // off screen are checked too. The loop stops at the first match.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            found = hasText(holder.itemView, text);
        }
        return found;
    }

    private static boolean hasText(View view, String text) {
        // Depth-first over the view tree, comparing the whole text of each TextView and stopping
        // at the first match.
        boolean found = view instanceof TextView && text.contentEquals(((TextView) view).getText());
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = hasText(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }
}
