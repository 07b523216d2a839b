/*
 * Checks that a push broadcast, a fired alarm, a proximity alert and a boot broadcast each lead
 * the app to store, arm, notify or cancel reminders. Each test first creates a reminder on the
 * REST backend with `create`, using the master-key headers. It then delivers a push that names the
 * reminder's objectId and runs the services the app started. Scheduled alarms and proximity
 * PendingIntents are then looked up through Robolectric shadows, matched by objectId and extras.
 * The order matters: create, push, wait for the alarm, then fire it, because the later steps read
 * what the earlier ones scheduled.
 */
package com.bratanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;

import com.bratanor.activities.ActivityPendingReminders;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.receivers.GeoFenceActivatedBroadcastReceiver;
import com.bratanor.utils.SharedPrefsUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** A push, an alarm, a proximity alert or a boot reaches the app. */
public class DeliveryTest extends AppTestBase {

    /** A sender id of this run only: no other test's ignore list holds it. */
    static final String BOB = "8" + System.nanoTime();

    /**
     * With the new-reminder preference on, the arriving push must both pin the fetched reminder
     * locally and post a notification whose id is the objectId's hashCode.
     */
    @Test
    public void pushFetchesPinsArmsAndNotifies() throws Exception {
        signIn("10001");
        SharedPrefsUtils.put("ks_setshownotificationonnewreminder", true);
        // 3600000 ms puts the trigger one hour ahead, so the alarm stays scheduled and is fired by
        // hand rather than by the clock.
        String id = timedReminder(BOB, "Bob", 3600000);
        push(id, BOB, "Bob", 0);
        waitFor("alarm", () -> alarm(id, null) != null);
        assertNotNull(ReminderObject.getReminderById(id));
        waitFor("new-reminder notification", () -> notification(id.hashCode()) != null);
    }

    @Test
    public void timeAlarmPostsTriggeredNotification() throws Exception {
        signIn("10001");
        String id = timedReminder(BOB, "Bob", 3600000);
        push(id, BOB, "Bob", 0);
        waitFor("alarm", () -> alarm(id, null) != null);
        // Fires the alarm by broadcasting its saved intent directly, without advancing any clock.
        fire(alarm(id, null).operation);
        // The triggered notification always uses id 101, whatever the reminder.
        waitFor("notification 101", () -> notification(101) != null);
        Notification n = notification(101);
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
        // The push carried "sum " plus the id, but the text is the backend's "sum". This shows the
        // notification is built from the fetched reminder, not from the push payload.
        assertEquals("sum", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(ActivityPendingReminders.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void proximityAlertFires() throws Exception {
        signIn("10001");
        // Action 0 fires on entering the area, which the broadcast below simulates.
        String id = locationReminder(0, null);
        push(id, BOB, "Bob", 1);
        waitFor("proximity alert", () -> proximity(id) != null);
        // Copies the registered intent and adds the entering flag, as the location service does
        // when it delivers an alert.
        Intent alert = new Intent(shadowOf(proximity(id)).getSavedIntent());
        app.sendBroadcast(alert.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        waitFor("trigger service", () -> { try { return runStartedServices() > 0; } catch (Exception e) { return false; } });
        waitFor("notification 101", () -> notification(101) != null);
        assertTrue(SharedPrefsUtils.getActivatedRemindersList().contains(id));
    }

    /**
     * The rows run in order against one objectId, so the receiver's per-reminder state carries
     * over between rows. Identical inputs can therefore expect different results, as rows 4 and 5
     * do: the first parks the reminder, the second fires it. A registration time of now means
     * "just registered"; 0L means long ago.
     */
    @Test
    public void proximityRules() { // rule table of GeoFenceActivatedBroadcastReceiver
        long now = System.currentTimeMillis();
        // {action, entering, isSnoozed, registration time, fires?}
        Object[][] table = {
                {0, false, false, 0L, false}, {0, true, false, 0L, true},      // inside: only on enter
                {1, true, false, 0L, false}, {1, false, false, 0L, true},      // outside: only on exit
                {2, true, false, now, false}, {2, true, false, now, true},     // enter soon after registration waits, next fires
                {2, false, false, 0L, false}, {2, true, false, now, true},     // exit parks, next enter fires without delay check
                {3, false, false, now, false}, {3, false, false, now, true},   // upon exit: same with exits
                {2, true, true, 0L, false}, {2, true, true, 0L, true},         // "next time" swallows the first hit
        };
        String id = "rule" + System.nanoTime();
        for (int i = 0; i < table.length; i++) {
            Object[] row = table[i];
            // The extras mirror those the app puts on its own proximity intents; the receiver
            // reads nothing else from the intent.
            Intent intent = new Intent("com.bratanor.ProximityAlert").putExtra("objectId", id)
                    .putExtra("trigger_location_action", (int) row[0]).putExtra("entering", (boolean) row[1])
                    .putExtra("isSnoozed", (boolean) row[2]).putExtra("triggerRegistrationTime", (long) row[3]);
            new GeoFenceActivatedBroadcastReceiver().onReceive(app, intent);
            // getNextStartedService removes the service it returns, so each row sees only what its
            // own onReceive started.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals("row " + i, row[4], started != null);
        }
        // A second snoozed reminder is parked in both lists.
        String other = "rule" + System.nanoTime();
        // Sends the other reminder a single snoozed enter. Per the table's last pair, that first
        // hit is swallowed and the reminder stays parked.
        new GeoFenceActivatedBroadcastReceiver().onReceive(app, new Intent("com.bratanor.ProximityAlert")
                .putExtra("objectId", other).putExtra("trigger_location_action", 2).putExtra("entering", true)
                .putExtra("isSnoozed", true).putExtra("triggerRegistrationTime", 0L));
        // The lists as a new process reads them from the preferences file.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(app.getClassLoader(), "android.app.ContextImpl"),
                "sSharedPrefsCache", null);
        // Row 12 fired the reminder, which must take it out of both lists.
        assertFalse(SharedPrefsUtils.isInWaitingList(id));
        assertFalse(SharedPrefsUtils.isInSnoozeList(id));
        assertTrue(SharedPrefsUtils.isInWaitingList(other));
        assertTrue(SharedPrefsUtils.isInSnoozeList(other));
    }

    @Test
    public void startDateAlarmRegistersProximityAlert() throws Exception {
        signIn("10001");
        // The start date lies 3000 ms ahead, so the push schedules a start-date alarm instead of a
        // proximity alert.
        String id = locationReminder(0, date(3000));
        push(id, BOB, "Bob", 1);
        waitFor("start-date alarm", () -> alarm(id, "abstract_start_date") != null);
        // Before the start date no geofence may exist yet.
        assertNull(proximity(id));
        // Sleeps past the 3000 ms offset so that, when the alarm is fired, the start date has
        // really passed.
        Thread.sleep(3000); // the start date passes
        fire(alarm(id, "abstract_start_date").operation);
        waitFor("proximity alert", () -> proximity(id) != null);
    }

    @Test
    public void expiryAlarmDeactivates() throws Exception {
        signIn("10001");
        String id = timedReminder(BOB, "Bob", 3600000);
        push(id, BOB, "Bob", 0);
        waitFor("expiration alarm", () -> alarm(id, "abstract_expiration") != null);
        fire(alarm(id, "abstract_expiration").operation);
        // A null key matches only the plain trigger alarm, so this waits for that alarm to
        // disappear.
        waitFor("alarm cancelled", () -> alarm(id, null) == null);
        // Deactivation must also reach the locally pinned copy that getReminderById returns.
        assertFalse(ReminderObject.getReminderById(id).isReminderActivated());
    }

    @Test
    public void bootRearmsActivatedAndCancelsTheRest() throws Exception {
        signIn("10001");
        String live = timedReminder(BOB, "Bob", 3600000);
        // With 1500 ms to go, this reminder's time has passed after the 2000 ms sleep, and boot
        // must drop its alarm.
        String expired = timedReminder(BOB, "Bob", 1500);
        push(live, BOB, "Bob", 0);
        push(expired, BOB, "Bob", 0);
        waitFor("alarms", () -> alarm(live, null) != null && alarm(expired, null) != null);
        // Cancels the live alarm so the boot handling has to schedule it again.
        app.getSystemService(AlarmManager.class).cancel(alarm(live, null).operation); // lost in the reboot
        Thread.sleep(2000);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor("boot service", () -> { try { return runStartedServices() > 0; } catch (Exception e) { return false; } });
        waitFor("re-armed", () -> alarm(live, null) != null && alarm(expired, null) == null);
    }

    // ---------------------------------------------------------------- helpers

    private static String date(long fromNow) {
        // Formats in UTC with millis and a literal Z. For example, now plus 3000 ms becomes an
        // ISO-8601 string three seconds ahead.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + fromNow));
    }

    private static String dateJson(String iso) {
        // Wraps the ISO string in the REST API's Date object form, the encoding the backend stores
        // as a date.
        return "{\"__type\":\"Date\",\"iso\":\"" + iso + "\"}";
    }

    /** A one-shot time reminder to 10001 saved on the backend; returns its objectId. */
    static String timedReminder(String senderId, String senderName, long fromNow) throws Exception {
        // Repeat 0 gives the one-shot case.
        return timedReminder(senderId, senderName, fromNow, 0);
    }

    static String timedReminder(String senderId, String senderName, long fromNow, int repeat) throws Exception {
        // Trigger 0 selects the time trigger, and trigger_timed holds the due date.
        return create("\"sender_fb_id\":\"" + senderId + "\",\"sender_display_name\":\"" + senderName
                + "\",\"trigger\":0,\"repeat\":" + repeat + ",\"trigger_timed\":" + dateJson(date(fromNow)));
    }

    /** A location reminder to 10001 from BOB, with an optional start date; returns its objectId. */
    static String locationReminder(int action, String startIso) throws Exception {
        // Trigger 1 selects the location trigger: a fixed point and a 200 radius. start_date is
        // appended only when a start is given; with null the reminder has none.
        return create("\"sender_fb_id\":\"" + BOB + "\",\"sender_display_name\":\"Bob\",\"trigger\":1,"
                + "\"trigger_location\":{\"__type\":\"GeoPoint\",\"latitude\":32.08,\"longitude\":34.78},"
                + "\"trigger_location_radius\":200,\"trigger_location_action\":" + action
                + (startIso == null ? "" : ",\"start_date\":" + dateJson(startIso)));
    }

    private static String create(String fields) throws Exception {
        // Every reminder goes to 10001 with the summary "sum", which the notification checks rely
        // on.
        String body = "{" + fields + ",\"recipients_ids\":[\"10001\"],\"recipients_names\":[\"Alice\"],"
                + "\"summary\":\"sum\",\"message\":\"msg\"}";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1338/parse/classes/ReminderObject").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Parse-Application-Id", "socialReminderApp");
        c.setRequestProperty("X-Parse-Master-Key", "socialReminderMasterKey");
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a rejected create fails the test here. The
        // objectId read from the created object's response is what every later lookup keys on.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("objectId");
    }

    /** Delivers the push sendpush sends for the reminder, as the push service would, and runs the started service. */
    void push(String id, String senderId, String senderName, int trigger) throws Exception {
        // The payload sits under "alert" inside the JSON that the push receiver reads from the
        // com.parse.Data extra.
        JSONObject alert = new JSONObject().put("objectId", id).put("sender_fb_id", senderId)
                .put("sender_display_name", senderName).put("trigger", trigger).put("summary", "sum " + id);
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", new JSONObject().put("alert", alert).toString()));
        // Any exception from running services counts as "not yet", so the wait keeps retrying
        // until a service has run.
        waitFor("push service", () -> { try { return runStartedServices() > 0; } catch (Exception e) { return false; } });
    }

    /** Fires an alarm: broadcasts its PendingIntent's intent and runs the service the receiver starts. */
    void fire(PendingIntent operation) {
        app.sendBroadcast(shadowOf(operation).getSavedIntent());
        waitFor("alarm service", () -> { try { return runStartedServices() > 0; } catch (Exception e) { return false; } });
    }

    /** The scheduled alarm of the reminder that carries the extra key (null: neither abstract key). */
    ScheduledAlarm alarm(String id, String key) {
        // Returns the first scheduled alarm whose intent carries this objectId and matches the key
        // rule, or null if none does.
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Trigger alarms carry neither abstract extra, which is how a null key tells them
            // apart from start-date and expiration alarms.
            boolean plain = !i.hasExtra("abstract_start_date") && !i.hasExtra("abstract_expiration");
            if (id.equals(i.getStringExtra("objectId")) && (key == null ? plain : i.hasExtra(key))) {
                return a;
            }
        }
        return null;
    }

    /** The reminder's live proximity-alert PendingIntent, or null. */
    PendingIntent proximity(String id) {
        // FLAG_NO_CREATE returns the existing PendingIntent or null and creates nothing. It
        // matches only if the request code (the id's hashCode) and the action equal what the app
        // registered; extras are ignored in that match.
        return PendingIntent.getBroadcast(app, id.hashCode(), new Intent("com.bratanor.ProximityAlert"),
                PendingIntent.FLAG_NO_CREATE);
    }

    Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }
}
