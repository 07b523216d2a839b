/*
 * Drives the new-reminder flow end to end: each test signs in, opens the flow from the main screen
 * through openFlow, fills the steps by clicking views and calling picker listeners, then checks
 * the backend with master-key reads, the recorded pushes, alarms and pending intents. Views,
 * fragments and backend answers appear only as the main looper runs, so every step waits through
 * waitFor rather than asserting at once. Names built from System.nanoTime keep each test's backend
 * rows apart, since the backend keeps its data between tests.
 */
package com.bratanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratanor.activities.ActivityAddReminderFlow;
import com.bratanor.activities.ActivityMain;
import com.bratanor.fragments.FragmentSelectLocation;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.SharedPrefsUtils;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLngBounds;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.Slider;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Calendar;

/** A new reminder from ActivityMain (time, location) and saved places. */
public class CreateReminderTest extends AppTestBase {

    @Test
    public void timeReminderForMeAFriendAndAGroup() throws Exception {
        String summary = "time " + System.nanoTime(), group = "Group " + System.nanoTime();
        // Creates, before sign-in, a group owned by the signing-in account with one member, 10003,
        // so the group can be picked and must widen the recipients.
        post("classes/GroupObject", "{\"groupName\":\"" + group + "\",\"groupCreator\":\"10001\","
                + "\"groupMembers\":[\"10003\"],\"groupMembersNames\":[\"Carol Clark\"]}");
        // Registers an installation on channel id10004 so the backend has a device to send that
        // recipient's push to, which push() later finds.
        post("installations", "{\"deviceType\":\"android\",\"installationId\":\"" + System.nanoTime()
                + "\",\"channels\":[\"id10004\"]}"); // a device of Dan's
        signIn("10001");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Picks the signed-in user, one friend and the group, then opens the time card.
        ActivityAddReminderFlow flow = openFlow(main, R.id.mf_card_new_time_reminder, "Dan Davis", group);

        ((Spinner) flow.findViewById(R.id.sdf_spinner_mode)).setSelection(1); // daily
        // The until spinner only shows once daily repeat is in effect, so it is waited for before
        // being set.
        waitFor("until", () -> flow.findViewById(R.id.sdf_expiration_layout).getVisibility() == View.VISIBLE);
        ((Spinner) flow.findViewById(R.id.sdf_spinner_until)).setSelection(1); // expires at
        waitFor("until date", () -> flow.findViewById(R.id.sdf_until_date).getVisibility() == View.VISIBLE);
        // Picks tomorrow; the returned Calendar keeps the current time of day until the hours are
        // overwritten below.
        Calendar at = pickDate(flow, R.id.mf_select_date_container, "datepicker", 1);
        flow.findViewById(R.id.mf_select_time_container).performClick();
        TimePickerDialog time = (TimePickerDialog) shown(flow, "timepicker");
        // Calls the listener directly with 9:30:00, as confirming the dialog would.
        time.getOnTimeSetListener().onTimeSet(time, 9, 30, 0);
        time.dismiss();
        flow.findViewById(R.id.far_button_next).performClick();

        View send = flow.findViewById(R.id.far_button_next);
        EditText summaryView = flow.findViewById(R.id.sdf_summary);
        // Setting "x" and then "" makes the summary's text watcher run with empty text, so the
        // check covers a cleared field as well as an untouched one.
        assertFalse(send.isEnabled()); // an empty summary keeps send disabled
        summaryView.setText("x");
        summaryView.setText("");
        assertFalse(send.isEnabled());
        summaryView.setText(summary);
        ((EditText) flow.findViewById(R.id.sdf_message)).setText("Bring the cake");
        ((EditText) flow.findViewById(R.id.sdf_item_picker)).setText("candles");
        flow.findViewById(R.id.fsd_add_item).performClick();
        // The same button, now the send step's, is clicked once a summary is set.
        send.performClick();
        waitFor("sent", flow::isFinishing);

        // The unique summary selects exactly this reminder's row.
        JSONObject r = backendFind("ReminderObject", "{\"summary\":\"" + summary + "\"}").getJSONObject(0);
        String id = r.getString("objectId");
        assertEquals("10001", r.getString("sender_fb_id"));
        assertEquals(3, r.getJSONArray("recipients_ids").length());
        // Three recipients: the sender, the friend picked by name and the group member 10003.
        for (String member : new String[]{"10001", "10004", "10003"}) { // the group brings Carol
            assertTrue(member, r.getJSONArray("recipients_ids").toString().contains("\"" + member + "\""));
        }
        assertEquals(0, r.getInt("trigger"));
        assertEquals(1, r.getInt("repeat"));
        at.set(Calendar.HOUR_OF_DAY, 9);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // The trigger time is the picked day at 9:30:00.000, built by overwriting the fields of
        // the Calendar pickDate returned.
        assertEquals(at.getTimeInMillis(), millis(r, "trigger_timed"));
        Calendar expiry = (Calendar) at.clone(); // daily: at least 2 days later, from the start of that day
        expiry.add(Calendar.DAY_OF_YEAR, 2);
        expiry.set(Calendar.HOUR_OF_DAY, 0);
        expiry.set(Calendar.MINUTE, 0);
        // For example, a trigger tomorrow at 9:30 expects an expiration three days from today at
        // 00:00.
        assertEquals(expiry.getTimeInMillis(), millis(r, "expiration_date"));
        assertEquals("Bring the cake", r.getString("message"));
        assertEquals("[\"candles\"]", r.getJSONArray("list").toString());

        // The push log is written by the backend after the save, so it is polled until a matching
        // entry appears.
        waitFor("push to Dan", () -> push(id, "id10004") != null);
        JSONObject alert = push(id, "id10004");
        assertEquals("10001", alert.getString("sender_fb_id"));
        assertEquals("Alice Adams", alert.getString("sender_display_name"));
        assertEquals(0, alert.getInt("trigger"));
        assertEquals("Bring the cake", alert.getString("summary"));
        ScheduledAlarm alarm = null;
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Keeps the last scheduled alarm whose intent names this reminder and has no
            // abstract_expiration extra; every other alarm leaves the choice as it was.
            alarm = id.equals(i.getStringExtra("objectId")) && !i.hasExtra("abstract_expiration") ? a : alarm;
        }
        assertNotNull("alarm for me", alarm);
        // The local alarm must fire at the same instant as trigger_timed.
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
        waitFor("in my list", () -> find(main.findViewById(R.id.fmr_recycler_view), summary) != null);
    }

    @Test
    public void weeklyRepeatWithSomeDaysStaysWeekly() throws Exception {
        signIn("10001");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivityAddReminderFlow flow = openFlow(main, R.id.mf_card_new_time_reminder);
        Spinner mode = flow.findViewById(R.id.sdf_spinner_mode);
        // The mode spinner positions are taken to match the Repeat values, so a Repeat value
        // doubles as a selection index.
        int weekly = ReminderObject.Repeat.WEEKLY.getValue(), daily = ReminderObject.Repeat.DAILY.getValue();
        mode.setSelection(weekly);
        waitFor("weekly", () -> ReminderObject.getPendingReminder().getFieldRepeat() == weekly);
        int[] days = {R.id.sdf_repeat_su, R.id.sdf_repeat_mo, R.id.sdf_repeat_tu, R.id.sdf_repeat_we,
                R.id.sdf_repeat_th, R.id.sdf_repeat_fr, R.id.sdf_repeat_sa};
        for (int day : days) {
            // Clicking today's box does not untick it, so after this loop all seven days are
            // ticked.
            flow.findViewById(day).performClick(); // today's day is fixed and stays ticked
        }
        assertEquals(daily, ReminderObject.getPendingReminder().getFieldRepeat()); // all seven
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so modulo 7 indexes the next day in
        // the Sunday-first array: Sunday gives 1, Monday; Saturday gives 0, Sunday.
        View tomorrow = flow.findViewById(days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7]);
        tomorrow.performClick();
        assertEquals(weekly, ReminderObject.getPendingReminder().getFieldRepeat());
        // Unticking tomorrow leaves six days, which keeps the repeat weekly.
        assertEquals(6, ReminderObject.getPendingReminder().getFieldRepeatWeekDays().size());

        // Ticks tomorrow again before switching to monthly, so the clearing shown next is not just
        // the earlier untick.
        tomorrow.performClick();
        mode.setSelection(ReminderObject.Repeat.MONTHLY.getValue());
        waitFor("monthly", () -> ReminderObject.getPendingReminder().getFieldRepeat() == ReminderObject.Repeat.MONTHLY.getValue());
        mode.setSelection(weekly); // the days are cleared again
        // Back on weekly only today's fixed day is left, hence a size of 1.
        waitFor("week days cleared", () -> ReminderObject.getPendingReminder().getFieldRepeatWeekDays().size() == 1);
        assertEquals(weekly, ReminderObject.getPendingReminder().getFieldRepeat());
    }

    @Test
    public void locationReminderAsksForLocationAndArmsAProximityAlert() throws Exception {
        String summary = "place " + System.nanoTime();
        signIn("10001");
        // Denied after sign-in, which grants it, so the location step must ask again.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = here();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivityAddReminderFlow flow = openFlow(main, R.id.mf_card_new_location_reminder);

        // the location step asks for the permission itself, and the answer reaches it
        waitFor("permission request", () -> shadowOf(flow).getLastRequestedPermission() != null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED; the result is passed to the
        // activity by hand because the request is not answered otherwise.
        flow.onRequestPermissionsResult(shadowOf(flow).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertTrue(SharedPrefsUtils.get("key_location_p_granted", false));

        // here() above set the last known position, and the saved trigger location is expected to
        // equal it.
        tapMap(flow);
        ((Slider) flow.findViewById(R.id.fsl_radius_seekbar)).setValue(3, false);
        LatLngBounds drawn = radiusOverlay(flow).getBounds(); // the circle fills the overlay
        // The latitude span in degrees is converted to metres along a meridian; a slider value of
        // 3 gives a 3000 m radius, so the overlay is 6000 m tall, within 1 m.
        assertEquals(6000, Math.toRadians(drawn.northeast.latitude - drawn.southwest.latitude) * 6371009.0, 1);
        ((Spinner) flow.findViewById(R.id.fsl_radius_action_spinner)).setSelection(2); // upon enter
        flow.findViewById(R.id.fsl_show_advanced_container).performClick();
        flow.findViewById(R.id.fsl_check_end).performClick();
        // The end date is three days from today; only its day of year is compared below, since the
        // stored time of day is not checked.
        Calendar end = pickDate(flow, R.id.fsl_spinner_end_date_container, "enddate", 3);
        // The transition is applied asynchronously, so the next button is clicked only after the
        // pending reminder carries it.
        waitFor("transition", () -> ReminderObject.getPendingReminder().getFieldTriggerLocationTransition() == 2);
        flow.findViewById(R.id.far_button_next).performClick();
        ((EditText) flow.findViewById(R.id.sdf_summary)).setText(summary);
        // The first click leaves the location step and the second sends once the summary is set.
        flow.findViewById(R.id.far_button_next).performClick();
        waitFor("sent", flow::isFinishing);

        JSONObject r = backendFind("ReminderObject", "{\"summary\":\"" + summary + "\"}").getJSONObject(0);
        assertEquals(1, r.getInt("trigger"));
        assertEquals(here.getLatitude(), r.getJSONObject("trigger_location").getDouble("latitude"), 1e-6);
        assertEquals(here.getLongitude(), r.getJSONObject("trigger_location").getDouble("longitude"), 1e-6);
        assertEquals(3000, r.getInt("trigger_location_radius"));
        assertEquals(2, r.getInt("trigger_location_action"));
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(millis(r, "expiration_date"));
        assertEquals(end.get(Calendar.DAY_OF_YEAR), expiry.get(Calendar.DAY_OF_YEAR));
        String id = r.getString("objectId");
        // Checks the alert through the pending intent the app is expected to register: same
        // action, request code id.hashCode(), and FLAG_NO_CREATE so the call returns null rather
        // than creating one until the app has made it.
        waitFor("proximity alert", () -> PendingIntent.getBroadcast(app, id.hashCode(),
                new Intent("com.bratanor.ProximityAlert"), PendingIntent.FLAG_NO_CREATE) != null);
    }

    @Test
    public void savedPlaceIsListedReusedAndDeleted() throws Exception {
        String name = "Place " + System.nanoTime();
        signIn("10001");
        Location here = here();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivityAddReminderFlow flow = openFlow(main, R.id.mf_card_new_location_reminder);
        tapMap(flow);
        View save = flow.findViewById(R.id.fsl_save_location);
        // The save button is shown only once a point is picked on the map.
        waitFor("save button", () -> save.getVisibility() == View.VISIBLE);
        save.performClick();
        Dialog dialog = dialog(flow);
        ((EditText) dialog.findViewById(R.id.pvln_search_edittext)).setText(name);
        dialog.findViewById(Dialog.ACTION_POSITIVE).performClick();
        // The place is saved asynchronously, so the backend is polled for exactly one row with the
        // unique name.
        waitFor("on the backend", () -> places(name).length() == 1);
        flow.onBackPressed();
        // Two back presses leave the location step and then the flow, which must then finish.
        flow.onBackPressed();
        assertTrue(flow.isFinishing());

        // the next reminder takes the place from the history
        ActivityAddReminderFlow again = openFlow(main, R.id.mf_card_new_location_reminder);
        ListView history = again.findViewById(R.id.fsl_history_list);
        // The history list is filled when opened, so the row is waited for.
        again.findViewById(R.id.fsl_history_view).performClick();
        waitFor("listed", () -> find(history, name) != null);
        // performItemClick needs both the row view and its adapter position, which row and
        // position work out from the text view found by name.
        history.performItemClick(row(history, find(history, name)), position(history, name), 0);
        // Picking a saved place must enable next and set the pending trigger to the saved
        // coordinates.
        assertTrue(again.findViewById(R.id.far_button_next).isEnabled());
        assertEquals(here.getLatitude(), ReminderObject.getPendingReminder().getFieldTriggerLocation().latitude, 1e-6);

        again.findViewById(R.id.fsl_history_view).performClick();
        waitFor("listed again", () -> find(history, name) != null);
        // The long-click listener is called directly to reach the delete dialog, which is then
        // confirmed.
        history.getOnItemLongClickListener().onItemLongClick(history, row(history, find(history, name)),
                position(history, name), 0);
        dialog(again).findViewById(Dialog.ACTION_POSITIVE).performClick();
        waitFor("gone from the list", () -> find(history, name) == null);
        // Removal is checked both in the list and on the backend.
        waitFor("gone from the backend", () -> places(name).length() == 0);
    }

    /** Opens the flow with tb_plus, picks me and the named rows (found with the search box), then the type card. */
    private ActivityAddReminderFlow openFlow(ActivityMain main, int card, String... others) {
        main.findViewById(R.id.tb_plus).performClick();
        ActivityAddReminderFlow flow = Robolectric.buildActivity(ActivityAddReminderFlow.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = flow.findViewById(R.id.fsm_list_view);
        // friends come last; typing in the search box before they are in would filter a partial list
        waitFor("friends", () -> {
            // Scrolling to the last item makes the RecyclerView bind the rows at the end, where
            // friends are.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return find(list, "Dan Davis") != null;
        });
        String me = SharedPrefsUtils.get("key_c_user_name", "");
        // Starts at -1 so the signed-in user's own name, read from shared preferences, is picked
        // before the named others.
        for (int i = -1; i < others.length; i++) {
            String name = i < 0 ? me : others[i];
            ((EditText) flow.findViewById(R.id.fsm_search_edittext)).setText(name);
            // Each name is typed in the search box and its row waited for, as filtering is
            // asynchronous.
            waitFor(name, () -> member(list, name) != null);
            member(list, name).performClick();
        }
        flow.findViewById(R.id.far_button_next).performClick();
        // Next opens a dialog holding the type cards; clicking the given card moves to that
        // reminder's first step.
        dialog(flow).findViewById(card).performClick();
        // The member list leaving the view tree shows the flow has moved past the people step.
        waitFor("next step", () -> flow.findViewById(R.id.fsm_list_view) == null);
        return flow;
    }

    /** Opens the date picker and picks the day {@code days} from today, as a tap on it and OK would. */
    private static Calendar pickDate(ActivityAddReminderFlow flow, int opener, String tag, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        flow.findViewById(opener).performClick();
        DatePickerDialog date = (DatePickerDialog) shown(flow, tag);
        // Selecting the day and then notifying the date listener delivers the date as OK would;
        // dismiss then closes the dialog so the next dialog starts clean.
        date.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.notifyOnDateListener();
        date.dismiss();
        // The returned Calendar keeps the current time of day.
        return day;
    }

    /**
     * Looks on the framework fragment manager, not the support one, and waits until the fragment's
     * view exists, so callers can use the dialog at once.
     */
    private static android.app.Fragment shown(ActivityAddReminderFlow flow, String tag) {
        waitFor(tag, () -> flow.getFragmentManager().findFragmentByTag(tag) != null
                && flow.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return flow.getFragmentManager().findFragmentByTag(tag);
    }

    /** A tap on the map stand-in once the map is ready picks the point under it. */
    private static void tapMap(ActivityAddReminderFlow flow) {
        // The click is repeated each poll because the map may not be ready at first; an enabled
        // next button shows a point was picked.
        waitFor("marker", () -> {
            flow.findViewById(R.id.fsl_map_fragment).performClick();
            return flow.findViewById(R.id.far_button_next).isEnabled();
        });
    }

    /** The overlay that draws the pending radius on the location step's map. */
    private static GroundOverlay radiusOverlay(ActivityAddReminderFlow flow) throws Exception {
        for (Fragment f : flow.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentSelectLocation) {
                // The private field is read by reflection; the first FragmentSelectLocation found
                // is used, and an AssertionError follows if there is none.
                java.lang.reflect.Field overlay = FragmentSelectLocation.class.getDeclaredField("mPendingRadius");
                overlay.setAccessible(true);
                return (GroundOverlay) overlay.get(f);
            }
        }
        throw new AssertionError("no location step");
    }

    /** A last known position unique to the test. */
    private Location here() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Latitude falls in [10, 10.1): a nanoTime ending in 123456 gives 10.0123456. Each
        // coordinate uses its own nanoTime call.
        here.setLatitude(10 + System.nanoTime() % 1000000 / 1e7);
        here.setLongitude(20 + System.nanoTime() % 1000000 / 1e7);
        // Set as the GPS last known position, which the location step reads.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return here;
    }

    /**
     * Returns the showing dialog of a DialogFragment; if several are showing, the last in fragment
     * order wins. A one-slot array carries the result out of the lambda.
     */
    private static Dialog dialog(ActivityAddReminderFlow flow) {
        Dialog[] shown = new Dialog[1];
        waitFor("dialog", () -> {
            for (Fragment f : flow.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    shown[0] = (Dialog) ((DialogFragment) f).getDialog();
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /** The view under root showing exactly this text, or null. */
    private static View find(View root, String text) {
        // Only an exact match of the whole text counts; the root is tested before its children,
        // depth first, and the first match in child order is returned.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list's row for the name, bound to its place in the (filtered) list, or null. */
    private static View member(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Children without an adapter position are skipped, so a row still on screen after
            // being filtered out is not clicked.
            if (list.getChildAdapterPosition(row) != RecyclerView.NO_POSITION && find(row, name) != null) {
                return row;
            }
        }
        return null;
    }

    private static View row(ViewGroup list, View inside) {
        // Climbs parents until it reaches the direct child of list; inside must lie under list.
        return inside.getParent() == list ? inside : row(list, (View) inside.getParent());
    }

    private static int position(ListView list, String name) {
        // The first visible position plus the child index gives the adapter position, which is
        // valid only for a row on screen.
        return list.getFirstVisiblePosition() + list.indexOfChild(row(list, find(list, name)));
    }

    private static long millis(JSONObject o, String key) throws Exception {
        // Parse stores dates as an object whose iso field holds an ISO-8601 instant.
        return Instant.parse(o.getJSONObject(key).getString("iso")).toEpochMilli();
    }

    /** The "alert" of the push the backend recorded for the reminder on a device of the channel, or null. */
    private static JSONObject push(String id, String channel) {
        try {
            // Each line of the backend's push log is one JSON push; a match needs the alert's
            // objectId and the channel among the push's channels.
            for (String line : Files.readAllLines(Paths.get("stubs/server/pushes.jsonl"))) {
                JSONObject p = new JSONObject(line), alert = p.getJSONObject("data").optJSONObject("alert");
                if (alert != null && id.equals(alert.optString("objectId")) && p.optJSONArray("channels") != null
                        && p.getJSONArray("channels").toString().contains("\"" + channel + "\"")) {
                    return alert;
                }
            }
        } catch (Exception e) {
            // A missing log file or a bad line gives null, so waitFor keeps polling.
            return null;
        }
        return null;
    }

    private static JSONArray places(String name) {
        try {
            return backendFind("LocationObject", "{\"LocationObjectLocationName\":\"" + name + "\"}");
        } catch (Exception e) {
            // Wraps the checked exception so places can be called inside a BooleanSupplier lambda.
            throw new RuntimeException(e);
        }
    }

    /** A master-key POST to the backend (path under /parse/). */
    private static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1338/parse/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Parse-Application-Id", "socialReminderApp");
        c.setRequestProperty("X-Parse-Master-Key", "socialReminderMasterKey");
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes("UTF-8"));
        // Reading the response sends the request and throws on an error status, so a failed setup
        // fails the test; the body is discarded.
        c.getInputStream().readAllBytes();
    }
}
