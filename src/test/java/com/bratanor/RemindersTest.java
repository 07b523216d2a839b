/*
 * Robolectric tests for ActivityMain's reminders tab, the ActivityReminderDetails screen and their
 * actions, and for the alarms ReminderObject schedules in each repeat mode. Every test signs in as
 * 10001. It then builds reminders with reminder(), due in an hour, and sends them through send()
 * as the create flow does. The result is observed through the list adapter, the details views, the
 * shadow AlarmManager, backend queries and the intents started. alarms() turns each of a
 * reminder's alarms into "request-code offset from objectId.hashCode():repeat interval in days",
 * sorted, so whole schedules compare as strings.
 */
package com.bratanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bratanor.activities.ActivityMain;
import com.bratanor.activities.ActivityReminderDetails;
import com.bratanor.adapters.RemindersRecyclerAdapter;
import com.bratanor.custom.objects.ContactObject;
import com.bratanor.custom.objects.FriendObject;
import com.bratanor.custom.views.SRCheckBox;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.parse.objects.ReminderObject.Repeat;
import com.bratanor.parse.objects.ReminderObject.Trigger;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.DateUtils;
import com.bratanor.utils.NotifyUtils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The reminders tab, a reminder's details and their actions; alarm request codes per mode. */
public class RemindersTest extends AppTestBase {

    /**
     * Fixed recipient with id 10002, used wherever a reminder needs a second recipient.
     */
    private static final FriendObject BOB = new FriendObject("10002", "Bob Brown");

    @Test
    public void remindersTabListsMineActivatedFirstAndFollowsBroadcasts() throws Exception {
        signIn("10001");
        RecyclerView list = tab();
        // An empty FriendObject as recipient makes this reminder one of the user's own.
        ReminderObject mine = send(reminder(Trigger.TIMED, "mine", new FriendObject()));
        ReminderObject older = send(reminder(Trigger.TIMED, "older", BOB));
        ReminderObject newer = send(reminder(Trigger.LOCATION, "newer", BOB));
        // Waits until all three reminders are in the adapter before checking their order.
        waitFor("LB 0 rows", () -> index(list, mine) >= 0 && index(list, older) >= 0 && index(list, newer) >= 0);
        // Asserted order: mine first, then newer, then older.
        assertTrue(index(list, mine) < index(list, newer) && index(list, newer) < index(list, older));
        View row = row(list, mine);
        // A row shows the sender's name, the summary and the friendly trigger date; they are
        // joined with | so one assert covers all three.
        assertEquals("Alice Adams|" + mine.getFieldSummary() + "|" + DateUtils.getFriendlyDate(mine.getFieldTriggerTime()),
                text(row, R.id.rr_username) + "|" + text(row, R.id.rr_summary) + "|" + text(row, R.id.rr_trigger_description));
        View place = row(list, newer);
        // The location reminder's description is filled in later and settles at "Unknown
        // Location".
        waitFor("address", () -> text(place, R.id.rr_trigger_description).equals("Unknown Location"));

        // An activation-changed broadcast for older moves it above newer.
        NotifyUtils.notifyUIOnReminderActivationChanged(older.getObjectId(), true);
        waitFor("LB 1 moves it up", () -> index(list, older) < index(list, newer));
        // A deleted broadcast takes newer out of the adapter.
        NotifyUtils.notifyUIOnReminderDeleted(newer.getObjectId(), app);
        waitFor("LB 9 removes it", () -> index(list, newer) < 0);
        // `place` is the view held from before the removal; clicking it must start no activity.
        place.performClick(); // a tap on the row as it leaves the list is ignored
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void closedMainScreenLeavesNoBroadcastReceiver() throws Exception {
        signIn("10001");
        // Receiver count before the screen exists, used as the baseline.
        int before = localReceivers();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // Waits for more than one extra receiver, so both the screen and a tab fragment have
        // registered.
        waitFor("tabs", () -> main.get().findViewById(R.id.fmr_recycler_view) != null && localReceivers() > before + 1);
        main.pause().stop().destroy(); // the screen and its tabs' fragments
        // After destroy the count is back at the baseline, so every receiver added was
        // unregistered.
        assertEquals(before, localReceivers());
    }

    @Test
    public void detailsShowTheReminderAndCloseWithoutId() throws Exception {
        signIn("10001");
        // Two recipients, self and BOB, so the recipients list below has 2 items.
        ReminderObject r = reminder(Trigger.TIMED, "details", new FriendObject(), BOB);
        r.setFieldMessage("See http://127.0.0.1/list");
        r.addToFieldList(Arrays.asList("milk", "eggs"));
        r.addToFieldContacts(new ContactObject("Dan", "5550100"));
        ActivityReminderDetails details = open(send(r));

        View v = details.getWindow().getDecorView();
        assertEquals("Alice Adams|" + DateUtils.getTimeFromDate(r.getFieldTriggerTime()) + "|" + r.getFieldMessage(),
                text(v, R.id.summaryf_from) + "|" + text(v, R.id.timedf_time) + "|" + text(v, R.id.messagef_text));
        // The counts match what was added: 2 recipients, 2 list items and 1 contact.
        assertEquals(2, ((RecyclerView) v.findViewById(R.id.details_recipients_list)).getAdapter().getItemCount());
        assertEquals(2, ((ListView) v.findViewById(R.id.listf_items_list)).getCount());
        assertEquals(1, ((ListView) v.findViewById(R.id.contactsf_list)).getCount());
        // Waits for the ad block's title to be filled.
        waitFor("stand-in ad", () -> text(v, R.id.adf_title).equals("Stand-in ad"));

        // Built without an objectId extra, the details screen is finishing after create.
        assertTrue(Robolectric.buildActivity(ActivityReminderDetails.class).create().get().isFinishing());
    }

    @Test
    public void activationCardCancelsAndRegistersAlarmsAndUpdatesBackend() throws Exception {
        signIn("10001");
        ReminderObject r = send(reminder(Trigger.TIMED, "activation", new FriendObject()));
        // The activation card is shown for a reminder the user sent to themself.
        View card = open(r).findViewById(R.id.rfm_activation_view);
        assertTrue(card.isShown());
        card.performClick();
        // The first click deactivates the reminder: no alarms, and 10001 is gone from
        // activated_users_list on the backend.
        waitFor("deactivated", () -> alarms(r).equals("[]") && !onBackend(r, "activated_users_list"));
        card.performClick();
        // The second click restores the two one-shot alarms at offsets -1 and 0 and puts 10001
        // back in the list.
        waitFor("activated", () -> alarms(r).equals("[-1:0, 0:0]") && onBackend(r, "activated_users_list"));
    }

    @Test
    public void deleteFromDetailsMenuHidesItForMe() throws Exception {
        signIn("10001");
        RecyclerView list = tab();
        ReminderObject r = send(reminder(Trigger.TIMED, "delete", new FriendObject()));
        waitFor("row", () -> index(list, r) >= 0);
        row(list, r).performClick();
        // The row click started the details screen; its intent is used to build it.
        ActivityReminderDetails details = Robolectric.buildActivity(ActivityReminderDetails.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor("details", () -> text(details.getWindow().getDecorView(), R.id.summaryf_text).equals(r.getFieldSummary()));
        shadowOf(details).clickMenuItem(R.id.action_delete);
        // Confirms the delete dialog with its positive action.
        dialogView(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        // Deletion finishes the screen, drops the row, cancels the alarms, removes the local copy
        // and adds 10001 to deleted_users_list.
        waitFor("deleted", () -> details.isFinishing() && index(list, r) < 0 && alarms(r).equals("[]")
                && ReminderObject.getReminderById(r.getObjectId()) == null && onBackend(r, "deleted_users_list"));
    }

    @Test
    public void shareSendsChooserWithMessageAndAppLink() throws Exception {
        signIn("10001");
        // Registers a SEND handler for text/plain so the share path finds an activity for its
        // intent.
        handles(Intent.ACTION_SEND, "text/plain");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.tb_share).performClick();
        ((EditText) dialogView(R.id.pvs_share_message)).setText("Join me");
        dialogView(R.id.pvs_send).performClick();

        Intent[] chooser = new Intent[1];
        waitFor("chooser", () -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the typed message, a newline, then the app_link string.
        assertEquals("Join me\n" + main.getString(R.string.app_link), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contentActionsDialNavigateAndToggle() throws Exception {
        signIn("10001");
        // Handlers for dial and geo view, so the content actions find an activity.
        handles(Intent.ACTION_DIAL, "tel");
        handles(Intent.ACTION_VIEW, "geo");
        ReminderObject r = reminder(Trigger.LOCATION, "content", new FriendObject());
        r.addToFieldList(Arrays.asList("milk"));
        r.addToFieldContacts(new ContactObject("Dan", "5550100"));
        ActivityReminderDetails details = open(send(r));
        ListView contacts = details.findViewById(R.id.contactsf_list);
        ListView items = details.findViewById(R.id.listf_items_list);
        waitFor("rows", () -> contacts.getChildCount() > 0 && items.getChildCount() > 0);

        // Clicking the first contact dials its number.
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:5550100", dial.getAction() + " " + dial.getDataString());
        details.findViewById(R.id.locationf_static_map).performClick();
        // Clicking the static map opens a geo URI with the location set in reminder().
        assertEquals("geo:?q=51.5, -0.12", shadowOf(app).getNextStartedActivity().getDataString());
        SRCheckBox box = items.getChildAt(0).findViewById(R.id.ri_checkbox_imageview);
        boolean before = box.isChecked();
        // Clicking the list item flips its checkbox.
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertNotEquals(before, box.isChecked());
    }

    /** ReminderObject.activateTrigger: alarms as "offset from objectId.hashCode():repeat days" per mode. */
    @Test
    public void alarmRequestCodesPerRepeatMode() throws Exception {
        signIn("10001");
        // Indexed by Repeat ordinal in values() order; e.g. a weekly reminder gives -1:0 plus
        // alarms at offsets 1 and 2, each repeating every 7 days.
        String[] expected = {"[-1:0, 0:0]", "[-1:0, 0:1]", "[-1:0, 1:7, 2:7]", "[-1:0, 0:28]", "[-1:0, 0:336]"};
        ReminderObject weekly = null;
        for (Repeat repeat : Repeat.values()) {
            ReminderObject r = reminder(Trigger.TIMED, "repeat " + repeat, new FriendObject());
            r.setFieldRepeat(repeat);
            // Weekdays 5 and 2 are set in every mode; only the weekly expectation has an alarm per
            // day.
            r.setFieldRepeatWeekDays(new ArrayList<>(Arrays.asList(5, 2)));
            assertEquals(repeat.name(), expected[repeat.ordinal()], alarms(send(r)));
            weekly = repeat == Repeat.WEEKLY ? r : weekly;
        }
        // Snoozing 10 minutes adds a one-shot alarm at offset 8 and leaves the weekly alarms in
        // place.
        weekly.snooze(10);
        assertEquals("a snooze keeps the weekly alarms", "[-1:0, 1:7, 2:7, 8:0]", alarms(weekly));
        ReminderObject daily = reminder(Trigger.TIMED, "daily since two days", new FriendObject());
        daily.setFieldRepeat(Repeat.DAILY);
        Calendar slot = Calendar.getInstance(), twoDaysAgo = Calendar.getInstance();
        slot.setTime(daily.getFieldTriggerTime());
        twoDaysAgo.setTime(daily.getFieldTriggerTime());
        twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2);
        // Moves the daily trigger two days back; the alarm must still land on today's slot an hour
        // ahead.
        daily.setFieldTriggerTime(twoDaysAgo);
        assertEquals("a daily alarm rings at today's slot, still ahead", slot.getTimeInMillis(), alarmTime(send(daily)));
        ReminderObject later = reminder(Trigger.LOCATION, "starts later", new FriendObject());
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, 30);
        // A start date 30 minutes ahead adds a one-shot alarm at offset -2 next to the -1 alarm.
        later.setFieldStartDate(start, start);
        assertEquals("[-1:0, -2:0]", alarms(send(later)));
    }

    /** A reminder as the create flow builds it; all expire within the hour, so later syncs drop them. */
    private static ReminderObject reminder(Trigger trigger, String summary, FriendObject... to) {
        // Resets the pending reminder, then takes it, so each call starts from a fresh one.
        ReminderObject.initPendingReminder();
        ReminderObject r = ReminderObject.getPendingReminder();
        Calendar hour = Calendar.getInstance();
        hour.add(Calendar.HOUR_OF_DAY, 1);
        r.setFieldTrigger(trigger);
        r.setFieldTriggerTime(hour);
        if (trigger == Trigger.LOCATION) {
            r.setFieldTriggerLocation(new LatLng(51.5, -0.12));
            r.setFieldRadius(1000);
        }
        // Expiry equals the trigger time, one hour from now.
        r.setFieldExpirationDate(hour, hour);
        // nanoTime makes the summary unique, so the details screen and rows can be recognised by
        // it.
        r.setFieldSummary(summary + " " + System.nanoTime());
        for (FriendObject friend : to) {
            r.addToFieldRecipients(friend);
        }
        return r;
    }

    /** Sends as the create flow does; its activity is only used when signed out. */
    private static ReminderObject send(ReminderObject r) {
        boolean[] sent = {false};
        // A null activity is passed, and the callback's result sets the flag that waitFor polls.
        r.sendReminderInBackground(null, ok -> sent[0] = ok);
        waitFor("sent", () -> sent[0]);
        return r;
    }

    private ActivityReminderDetails open(ReminderObject r) {
        Intent intent = new Intent(app, ActivityReminderDetails.class).putExtra("objectId", r.getObjectId());
        ActivityReminderDetails details = Robolectric.buildActivity(ActivityReminderDetails.class, intent).setup().get();
        // The details screen counts as loaded once its summary text equals the reminder's.
        waitFor("details", () -> text(details.getWindow().getDecorView(), R.id.summaryf_text).equals(r.getFieldSummary()));
        return details;
    }

    /** How many receivers are registered with the app's local broadcasts. */
    private int localReceivers() {
        try {
            // Reads LocalBroadcastManager's private receiver map by reflection; its size is the
            // number of registered receivers.
            java.lang.reflect.Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
            receivers.setAccessible(true);
            return ((java.util.Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app))).size();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** ActivityMain's reminders tab, once loaded. */
    private static RecyclerView tab() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitFor("reminders tab", () -> main.findViewById(R.id.fmr_recycler_view) != null);
        RecyclerView list = main.findViewById(R.id.fmr_recycler_view);
        // The flipper is a sibling of the list; once it leaves child 0 the tab counts as loaded.
        ViewFlipper flipper = ((View) list.getParent()).findViewById(R.id.no_list_flipper);
        waitFor("list loaded", () -> flipper.getDisplayedChild() != 0);
        return list;
    }

    private static int index(RecyclerView list, ReminderObject r) {
        RemindersRecyclerAdapter adapter = (RemindersRecyclerAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (r.getObjectId().equals(adapter.getItem(i).getObjectId())) {
                return i;
            }
        }
        return -1;
    }

    private static View row(RecyclerView list, ReminderObject r) {
        // Scrolls first so the adapter position has a bound view holder to return.
        list.scrollToPosition(index(list, r));
        waitFor("row", () -> list.findViewHolderForAdapterPosition(index(list, r)) != null);
        return list.findViewHolderForAdapterPosition(index(list, r)).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View dialogView(int id) {
        // Waits for the latest dialog to contain the view, since dialogs appear after the click.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String alarms(ReminderObject r) {
        List<String> result = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (r.getObjectId().equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("objectId"))) {
                // Offset of the request code from objectId.hashCode(); e.g. a code one below the
                // hash gives -1.
                int offset = shadowOf(alarm.operation).getRequestCode() - r.getObjectId().hashCode();
                // Interval in whole days: a weekly alarm gives 7, and a one-shot alarm with
                // interval 0 gives 0.
                result.add(offset + ":" + alarm.interval / AlarmManager.INTERVAL_DAY);
            }
        }
        // Natural string order: '-' sorts before digits, and "-1" sorts before "-2", which gives
        // the order "[-1:0, -2:0]".
        result.sort(null);
        return result.toString();
    }

    private long alarmTime(ReminderObject r) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Only the alarm at offset 0, whose request code equals the hash, is considered; -1
            // means none exists.
            if (shadowOf(alarm.operation).getRequestCode() == r.getObjectId().hashCode()) return alarm.triggerAtTime;
        }
        return -1;
    }

    private static boolean onBackend(ReminderObject r, String list) {
        try {
            // Matches the reminder by objectId where the named list contains 10001 ($all); true
            // only for exactly one row.
            return backendFind("ReminderObject", "{\"objectId\":\"" + r.getObjectId() + "\",\"" + list + "\":{\"$all\":[\"10001\"]}}").length() == 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Installs an app that takes the action for a data scheme or type, so resolveActivity finds one. */
    private void handles(String action, String schemeOrType) throws Exception {
        ComponentName handler = new ComponentName("com.example.handler", action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A slash marks a MIME type, otherwise the value is a URI scheme.
        if (schemeOrType.contains("/")) filter.addDataType(schemeOrType); else filter.addDataScheme(schemeOrType);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }
}
