/*
 * Exercises the settings tab, the ignore-list screen and the app's reactions to location providers
 * and the location permission in Robolectric, checking shared preferences, notifications 100 and
 * 101, the Parse local datastore and the backend. Each test signs in first, then drives views by
 * clicks. Activities that the app starts are built by hand from the captured intents, and started
 * services are run by runServices. Proximity alerts are captured by the ProximityAlerts shadow,
 * and activatedLocationReminder clears its list so that later checks see only alerts set after the
 * reminder exists.
 */
package com.bratanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratanor.activities.ActivityIgnoreList;
import com.bratanor.activities.ActivityMain;
import com.bratanor.activities.LocationOffActivity;
import com.bratanor.custom.objects.FriendObject;
import com.bratanor.parse.objects.IgnoreListObject;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.services.TriggerReminderIntentService;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.SharedPrefsUtils;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseACL;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The settings tab, the ignore list, and the location state and permission. */
@Config(shadows = SettingsTest.ProximityAlerts.class)
public class SettingsTest extends AppTestBase {

    /** Records proximity alerts, which Robolectric's LocationManager drops. */
    @Implements(LocationManager.class)
    public static class ProximityAlerts extends ShadowLocationManager {
        /**
         * Static, so it is shared by every test; only activatedLocationReminder clears it, so
         * proximityAlertSet is meaningful only for alerts set after that call.
         */
        static final List<PendingIntent> ALERTS = new ArrayList<>();

        /**
         * Replaces the shadow's method so the PendingIntent is kept; coordinates, radius and
         * expiration are ignored, and only the intent's "objectId" extra is matched later.
         */
        @Implementation
        protected void addProximityAlert(double latitude, double longitude, float radius, long expiration,
                PendingIntent intent) {
            ALERTS.add(intent);
        }
    }

    @Test
    public void notificationSoundIsPickedStoredAndUsed() throws Exception {
        Activity main = settingsTab();
        // Gives the package manager an activity for the picker intent, so the click's
        // startActivityForResult has somewhere to resolve to.
        resolvable(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER));
        main.findViewById(R.id.sf_notification_sound).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Uri uri = Uri.parse("content://media/internal/audio/media/42");
        // Registers the picked URI with ShadowMediaPlayer as media lasting 1000 ms with no
        // preparation delay, for any MediaPlayer use of it while the pick is handled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
        assertEquals(uri.toString(), SharedPrefsUtils.get("k_notification_sound_uri", ""));
        String name = SharedPrefsUtils.get("k_notification_sound_name", "");
        assertFalse(name.isEmpty());
        assertEquals(name, ((TextView) main.findViewById(R.id.sf_notification_sound_name)).getText().toString());
        assertEquals(uri, triggerNotification().sound);

        // A second pick must offer the stored URI as the existing one; a result without
        // EXTRA_RINGTONE_PICKED_URI then counts as choosing no sound.
        main.findViewById(R.id.sf_notification_sound).performClick();
        picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(uri, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent());
        // The default "x" makes an absent key fail here instead of passing as an empty string.
        assertEquals("", SharedPrefsUtils.get("k_notification_sound_uri", "x"));
        assertEquals(app.getString(R.string.none), SharedPrefsUtils.get("k_notification_sound_name", ""));
        assertNull(triggerNotification().sound);
    }

    @Test
    public void switchesStoreTheirKeysAndVersionIsShown() throws Exception {
        Activity main = settingsTab();
        assertEquals("v" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) main.findViewById(R.id.fms_version)).getText().toString());
        // Vibration is checked as on before any click, so the later assertion shows that the click
        // turned it off.
        assertTrue((triggerNotification().defaults & Notification.DEFAULT_VIBRATE) != 0);

        main.findViewById(R.id.sf_sw_vibrate_container).performClick();
        main.findViewById(R.id.sf_sw_notify_new_reminder).performClick();
        main.findViewById(R.id.smf_show_location_notification_container).performClick();
        // Each default passed to get is the opposite of the expected value, so a key that was
        // never written fails the assertion.
        assertFalse(SharedPrefsUtils.get("ks_vibrate", true));
        assertTrue(SharedPrefsUtils.get("ks_setshownotificationonnewreminder", false));
        assertFalse(SharedPrefsUtils.get("key_fhlon", true));
        assertEquals(0, triggerNotification().defaults & Notification.DEFAULT_VIBRATE);
    }

    /**
     * Three passes: the list is emptied and Bob is saved; then Carol is added and Bob removed,
     * which must delete Bob's backend row and unpin it; then Bob is re-added, and Carol's row must
     * keep its objectId, so only the difference is written.
     */
    @Test
    public void ignoreListAddsRemovesAndSavesTheDifference() throws Exception {
        Activity main = settingsTab();
        ActivityIgnoreList screen = openIgnoreList(main);
        ListView old = screen.findViewById(R.id.sf_ignored_list);
        // Each pass uses a new local (old, list, kept) because lambdas need effectively final
        // variables and screen is reassigned.
        waitFor("stored list", () -> old.getAdapter() != null);
        // Ends only if each delete click removes a row from the adapter; otherwise this loops
        // forever.
        while (old.getAdapter().getCount() > 0) {
            old.getAdapter().getView(0, null, old).findViewById(R.id.rsf_delete).performClick();
        }
        pick(screen, "Bob", "10002");
        screen.findViewById(R.id.sf_update_button).performClick();
        assertTrue(screen.isFinishing());
        String bob = savedRowId("10002");

        screen = openIgnoreList(main);
        ListView list = screen.findViewById(R.id.sf_ignored_list);
        waitFor("stored list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        pick(screen, "carol", "10003");
        // Bob is row 0 and Carol, just picked, is appended after him, so deleting row 0 leaves
        // Carol as item 0.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rsf_delete).performClick();
        assertEquals("10003", ((FriendObject) list.getAdapter().getItem(0)).getId());
        screen.findViewById(R.id.sf_update_button).performClick();
        String carol = savedRowId("10003");
        waitFor("Bob's row deleted on the backend", () -> backendRows(bob) == 0);
        assertEquals(1, backendRows(carol));
        waitFor("Bob unpinned", () -> localRows("10002").isEmpty());

        screen = openIgnoreList(main);
        ListView kept = screen.findViewById(R.id.sf_ignored_list);
        waitFor("stored list", () -> kept.getAdapter() != null && kept.getAdapter().getCount() == 1);
        pick(screen, "Bob", "10002");
        screen.findViewById(R.id.sf_update_button).performClick();
        savedRowId("10002");
        // The same objectId as in the second pass shows that Carol's row was neither deleted nor
        // recreated when Bob was added back.
        assertEquals("Carol's row is kept", carol, localRows("10003").get(0).getObjectId());
        assertEquals(1, backendRows(carol));
    }

    @Test
    public void locationOffShowsNoticeAndOnReRegistersReminders() throws Exception {
        signIn("10001");
        // Turning the providers off must post notification 100; the reminder is created
        // afterwards, so the alert checked below can only come from the providers coming back on.
        providers(false);
        assertNotNull(shadowOf(notifications()).getNotification(100));

        ReminderObject reminder = activatedLocationReminder();
        providers(true);
        assertNull(shadowOf(notifications()).getNotification(100));
        assertTrue(proximityAlertSet(reminder));
    }

    @Test
    public void locationOffNoticeOpensSettingsOrHidesForGood() throws Exception {
        signIn("10001");
        providers(false);
        Notification notice = shadowOf(notifications()).getNotification(100);
        // The notice must be ongoing, and tapping it must open LocationOffActivity, which is built
        // here from that saved intent.
        assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(LocationOffActivity.class.getName(), open.getComponent().getClassName());

        resolvable(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        LocationOffActivity screen = Robolectric.buildActivity(LocationOffActivity.class, open).setup().get();
        screen.findViewById(R.id.clo_location_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(LocationOffActivity.class, open).setup().get();
        screen.findViewById(R.id.clo_hide_notification_button).performClick();
        assertFalse(SharedPrefsUtils.get("key_fhlon", true));
        assertNull(shadowOf(notifications()).getNotification(100));
        // Switching on and then off again forces a fresh off transition, so the absent
        // notification shows that the cleared "key_fhlon" is honoured.
        providers(true);
        providers(false);
        assertNull(shadowOf(notifications()).getNotification(100));
    }

    @Test
    public void locationPermissionSnackbarAsksThenOpensSettingsAndGrantReRegisters() throws Exception {
        signIn("10001");
        ReminderObject reminder = activatedLocationReminder();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();

        snackbarAction(main).performClick();
        // 82 is the request code that is fed back into onRequestPermissionsResult on the next
        // line.
        assertEquals(82, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(82, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(SharedPrefsUtils.get("key_location_p_blocked", false));

        // After a denial has set "key_location_p_blocked", the same snackbar action must open this
        // app's details settings instead of asking again.
        snackbarAction(main).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());

        // No alert yet: ALERTS was cleared when the reminder was made, and the permission is still
        // denied.
        assertFalse(proximityAlertSet(reminder));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Cycles the activity through onPause and onResume after the grant, then runs any services
        // started meanwhile.
        controller.pause().resume();
        runServices();
        assertTrue(SharedPrefsUtils.get("key_location_p_granted", false));
        assertTrue(proximityAlertSet(reminder));
    }

    private Activity settingsTab() throws Exception {
        signIn("10001");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        waitFor("settings tab", () -> main.findViewById(R.id.fms_version) != null);
        return main;
    }

    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        // Any package and class name will do; the ResolveInfo only has to exist for this exact
        // intent.
        info.activityInfo.packageName = "android";
        info.activityInfo.name = "System";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Notification 101 as an alarm for two triggered reminders builds it. */
    private Notification triggerNotification() {
        // Cancels first, so the notification read back afterwards is the one built by this call
        // and not left over from an earlier one.
        notifications().cancel(101);
        // Two ids, so the notification counts them and reads no reminder; one service handles one.
        SharedPrefsUtils.addToActivatedRemindersList("t1");
        app.startService(new Intent(app, TriggerReminderIntentService.class).putExtra("objectId", "t2"));
        runServices();
        return shadowOf(notifications()).getNotification(101);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private ActivityIgnoreList openIgnoreList(Activity main) {
        main.findViewById(R.id.sf_ignore_button).performClick();
        // Robolectric records started activities without launching them, so the ignore-list screen
        // is built from the recorded intent; it is consumed from the queue here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityIgnoreList.class, intent).setup().get();
    }

    private void pick(ActivityIgnoreList screen, String typed, String id) {
        AutoCompleteTextView search = screen.findViewById(R.id.sf_search_edittext);
        search.setText(typed);
        // Exactly one suggestion must match, so clicking position 0 picks that friend; the parent
        // and view passed are null.
        waitFor("suggestion " + typed, () -> search.getAdapter().getCount() == 1);
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ListView list = screen.findViewById(R.id.sf_ignored_list);
        assertTrue(list.getAdapter().getCount() > 0);
        // The picked friend must be appended as the last item of the ignored list.
        assertEquals(id, ((FriendObject) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getId());
    }

    private List<IgnoreListObject> localRows(String friendId) {
        try {
            return ParseQuery.getQuery(IgnoreListObject.class).fromLocalDatastore()
                    .whereEqualTo("ignoredFriendId", friendId).find();
        } catch (Exception e) {
            // Wrapped unchecked so the query can run inside waitFor lambdas.
            throw new RuntimeException(e);
        }
    }

    private String savedRowId(String friendId) {
        // One-element array, because the lambda cannot assign a local; it is set only when exactly
        // one local row exists.
        String[] saved = new String[1];
        waitFor("row for " + friendId + " saved", () -> {
            List<IgnoreListObject> rows = localRows(friendId);
            // Waits for one local row with a non-null objectId; the second wait then needs exactly
            // one backend row with that id.
            return rows.size() == 1 && (saved[0] = rows.get(0).getObjectId()) != null;
        });
        String id = saved[0];
        waitFor("row for " + friendId + " on the backend", () -> backendRows(id) == 1);
        return id;
    }

    private static int backendRows(String objectId) {
        try {
            return backendFind("IgnoreListObject", "{\"objectId\":\"" + objectId + "\"}").length();
        } catch (Exception e) {
            // -1 on any failure makes both == 0 and == 1 checks false instead of throwing out of
            // waitFor.
            return -1;
        }
    }

    /** Turns both location providers off or on, as the system does (PROVIDERS_CHANGED), and runs the services. */
    private void providers(boolean on) throws Exception {
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // The broadcast is sent before services run, so services it starts are in the queue for
        // runServices.
        waitFor("broadcast", () -> true);
        runServices();
    }

    /** Runs the started services as Android would and waits until each has handled its intent. */
    private void runServices() {
        List<Service> started = new ArrayList<>();
        Intent intent;
        // Polls the queue until empty, so services started while earlier ones are created are
        // picked up too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // asSubclass throws ClassCastException if the started component is not a Service.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // startId counts from 1 in start order: the first service gets 1 and the second
                // gets 2.
                started.add(Robolectric.buildService(type, intent).create().startCommand(0, started.size() + 1).get());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        waitFor("started services", () -> started.stream()
                .allMatch(s -> !(s instanceof IntentService) || shadowOf(s).isStoppedBySelf()));
    }

    /** A location reminder I activated (only I can read it), saved and in the local datastore. */
    private ReminderObject activatedLocationReminder() throws Exception {
        ReminderObject reminder = new ReminderObject();
        // The ACL gives access to the signed-in user only, and "10001" in the activated list
        // matches the user every test signs in as.
        reminder.setACL(new ParseACL(ParseUser.getCurrentUser()));
        // nanoTime keeps the summary distinct between runs against the same backend.
        reminder.setFieldSummary("loc" + System.nanoTime());
        reminder.setFieldTrigger(ReminderObject.Trigger.LOCATION);
        reminder.setFieldTriggerLocation(new LatLng(32.08, 34.78));
        reminder.setFieldRadius(1000);
        reminder.addUnique(ReminderObject.FIELD_ACTIVATED_USERS_LIST, "10001");
        // Saved to the backend and then pinned locally; ALERTS is cleared last, so alerts set
        // during saving do not count.
        reminder.save();
        reminder.pin();
        ProximityAlerts.ALERTS.clear();
        return reminder;
    }

    private boolean proximityAlertSet(ReminderObject reminder) {
        return ProximityAlerts.ALERTS.stream().anyMatch(alert ->
                reminder.getObjectId().equals(shadowOf(alert).getSavedIntent().getStringExtra("objectId")));
    }

    private View snackbarAction(Activity main) {
        String enable = app.getString(R.string.enable_str);
        View[] found = new View[1];
        waitFor("snackbar", () -> (found[0] = find(main.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && enable.contentEquals(((TextView) v).getText()))) != null);
        return found[0];
    }

    /**
     * Depth-first in child order, testing the view itself before its children; returns the first
     * match, or null if none matches.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
