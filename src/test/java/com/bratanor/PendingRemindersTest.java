/*
 * Robolectric tests for the pending-reminders screen. Each test makes one or more triggered
 * reminders through DeliveryTest's push and alarm helpers, then opens ActivityPendingReminders
 * with the saved content intent of notification 101, as a tap would. It then clicks buttons on the
 * current ViewPager page and checks the page count, scheduled alarms, proximity alerts, backend
 * rows or local broadcasts. The shared DeliveryTest `d` needs its `app` field set before its push
 * helpers run, so triggered() and the location and monthly tests assign it first.
 */
package com.bratanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.PopupWindow;

import com.bratanor.activities.ActivityPendingReminders;
import com.bratanor.fragments.FragmentPendingReminder;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.SharedPrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

/** The pending-reminders screen that notification 101 opens. */
public class PendingRemindersTest extends AppTestBase {

    /**
     * Helper for pushes, firing alarms and looking up notifications, alarms and proximity alerts;
     * one instance per test object, with its `app` assigned before use.
     */
    private final DeliveryTest d = new DeliveryTest();

    @Test
    public void eachTriggeredReminderIsAPageAndDoneClosesIt() throws Exception {
        // Three pushes from the same sender give three distinct reminder ids, all triggered, so
        // the single notification 101 leads to one screen with three pages.
        ActivityPendingReminders screen = open(triggered(DeliveryTest.BOB, "Bob"), triggered(DeliveryTest.BOB, "Bob"),
                triggered(DeliveryTest.BOB, "Bob"));
        ViewPager pager = screen.findViewById(R.id.apr_pager);
        waitFor("three pages", () -> pager.getAdapter().getCount() == 3);
        // Done on the shown page removes that reminder, so the adapter count drops from 3 to 2.
        click(pager, R.id.rpn_done);
        waitFor("two pages", () -> pager.getAdapter().getCount() == 2);
        // the pages shift; the third reminder now beside the shown one gets its own page view
        waitFor("next page built", () -> page(pager, 1).getView() != null);
        click(pager, R.id.rpn_done);
        waitFor("one page", () -> pager.getAdapter().getCount() == 1);
        click(pager, R.id.rpn_done);
        // Done on the last page finishes the screen; the notification is then cancelled and the
        // activated list is left empty.
        assertTrue(screen.isFinishing());
        waitFor("notification 101 cancelled", () -> d.notification(101) == null);
        assertTrue(CollectionUtils.isEmpty(SharedPrefsUtils.getActivatedRemindersList()));
    }

    @Test
    public void pageIsShownAgainAfterTheScreenIsRecreated() throws Exception {
        String id = triggered(DeliveryTest.BOB, "Bob");
        waitFor("notification 101", () -> d.notification(101) != null);
        Intent tap = shadowOf(d.notification(101).contentIntent).getSavedIntent();
        // Built through a controller, not open(), so this instance can save its state and be torn
        // down in lifecycle order.
        ActivityController<ActivityPendingReminders> first = Robolectric.buildActivity(ActivityPendingReminders.class, tap).setup();
        ViewPager before = first.get().findViewById(R.id.apr_pager);
        waitFor("page", () -> before.getAdapter().getCount() == 1 && current(before).getView() != null);
        // the system recreates the screen from its saved state, e.g. after a rotation
        Bundle state = new Bundle();
        first.saveInstanceState(state).pause().stop().destroy();
        // setup(state) hands the saved bundle to the new instance, so the pager restores its page;
        // the assert then checks it still maps to the same reminder id.
        ActivityPendingReminders screen = Robolectric.buildActivity(ActivityPendingReminders.class, tap).setup(state).get();
        ViewPager pager = screen.findViewById(R.id.apr_pager);
        waitFor("page again", () -> pager.getAdapter().getCount() == 1 && current(pager).getView() != null);
        assertEquals(id, current(pager).getReminder().getObjectId());
        click(pager, R.id.rpn_done);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void snoozeSetsOneShotAlarm() throws Exception {
        String id = triggered(DeliveryTest.BOB, "Bob");
        ViewPager pager = open(id).findViewById(R.id.apr_pager);
        waitFor("page", () -> pager.getAdapter().getCount() == 1);
        popup(pager, R.id.rpn_snooze).getContentView().findViewById(R.id.ps_10_min).performClick();
        // Computed after the click, so the 5000 ms tolerance below absorbs the time between
        // scheduling and this line.
        long in10 = System.currentTimeMillis() + 600000;
        boolean found = false;
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // A match needs this reminder's objectId extra, interval 0 (a one-shot alarm) and a
            // trigger within 5 s of now plus 600000 ms (10 minutes).
            found |= id.equals(i.getStringExtra("objectId")) && a.interval == 0
                    && Math.abs(a.triggerAtTime - in10) < 5000;
        }
        assertTrue(found);
    }

    @Test
    public void nextTimeReArmsLocationReminder() throws Exception {
        d.app = app;
        signIn("10001");
        String id = DeliveryTest.locationReminder(0, null);
        d.push(id, DeliveryTest.BOB, "Bob", 1);
        waitFor("proximity alert", () -> d.proximity(id) != null);
        // Simulates entering the region by sending a copy of the alert's saved intent with
        // KEY_PROXIMITY_ENTERING set to true.
        app.sendBroadcast(new Intent(shadowOf(d.proximity(id)).getSavedIntent())
                .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        // Keeps polling until the entry broadcast has started a service that runs; an exception
        // counts as not yet.
        waitFor("trigger", () -> { try { return runStartedServices() > 0; } catch (Exception e) { return false; } });
        ViewPager pager = open(id).findViewById(R.id.apr_pager);
        // Opening the screen consumes the trigger, so the test waits for one page and for the
        // proximity alert to be gone.
        waitFor("consumed", () -> pager.getAdapter().getCount() == 1 && d.proximity(id) == null);
        popup(pager, R.id.rpn_snooze).getContentView().findViewById(R.id.ps_next_time).performClick();
        waitFor("re-armed", () -> d.proximity(id) != null);
        // The re-armed alert carries isSnoozed=true in its saved intent.
        assertTrue(shadowOf(d.proximity(id)).getSavedIntent().getBooleanExtra("isSnoozed", false));
    }

    @Test
    public void ignoreAddsSenderToMyIgnoreList() throws Exception {
        // A sender id unique to this run, so the backend query below finds exactly one ignore row
        // and none from earlier runs.
        String sender = "9" + System.nanoTime();
        String id = triggered(sender, "Zed");
        ViewPager pager = open(id).findViewById(R.id.apr_pager);
        waitFor("page", () -> pager.getAdapter().getCount() == 1);
        popup(pager, R.id.rpn_ingnore).getContentView().findViewById(R.id.po_ignore_user).performClick();
        // Polls the backend until one IgnoreListObject row names this sender; query errors mean
        // keep waiting.
        waitFor("ignore row on the backend", () -> { try {
            return backendFind("IgnoreListObject", "{\"ignoredFriendId\":\"" + sender + "\"}").length() == 1;
        } catch (Exception e) { return false; } });
        // a later push from that sender is not armed
        SharedPrefsUtils.put("ks_setshownotificationonnewreminder", true);
        String next = DeliveryTest.timedReminder(sender, "Zed", 3600000);
        d.push(next, sender, "Zed", 0);
        waitFor("push handled", () -> d.notification(next.hashCode()) != null);
        // The push was handled, yet no alarm was armed for the ignored sender's reminder.
        assertNull(d.alarm(next, null));
    }

    @Test
    public void consumedMonthlyReminderIsNotReportedDeactivated() throws Exception {
        d.app = app;
        signIn("10001");
        String id = DeliveryTest.timedReminder(DeliveryTest.BOB, "Bob", 3600000, ReminderObject.Repeat.MONTHLY.getValue());
        d.push(id, DeliveryTest.BOB, "Bob", 0);
        waitFor("alarm", () -> d.alarm(id, null) != null);
        d.fire(d.alarm(id, null).operation);
        List<Boolean> reported = new ArrayList<>();
        // Records the isActivatedInLocalDB value of every UI callback with action 1 for this
        // reminder; the default true means a broadcast without the extra is not counted as false.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("com.bratanor.action", -1) == 1 && id.equals(intent.getStringExtra("objectId"))) {
                    reported.add(intent.getBooleanExtra("isActivatedInLocalDB", true));
                }
            }
        }, new IntentFilter("com.bratanor.UICALLBACKS"));
        ViewPager pager = open(id).findViewById(R.id.apr_pager);
        waitFor("page", () -> pager.getAdapter().getCount() == 1);
        // Opening the screen must not report this monthly reminder as deactivated, and its alarm
        // stays scheduled.
        assertFalse(reported.contains(false));
        assertNotNull(d.alarm(id, null));
    }

    // ---------------------------------------------------------------- helpers

    /** Signs in as 10001 (once), has the sender's time reminder arrive by push and its alarm fire. */
    private String triggered(String sender, String name) throws Exception {
        d.app = app;
        // Signs in only while the first sync is not complete, so the second and third calls within
        // a test reuse the session.
        if (!SharedPrefsUtils.get(SharedPrefsUtils.KEY_IS_SYNC_COMPLETED, false)) {
            signIn("10001");
        }
        String id = DeliveryTest.timedReminder(sender, name, 3600000);
        d.push(id, sender, name, 0);
        // Waits for the pushed reminder's alarm, then fires its PendingIntent to trigger the
        // reminder.
        waitFor("alarm", () -> d.alarm(id, null) != null);
        d.fire(d.alarm(id, null).operation);
        // Triggered once the activated-reminders list, as a string, contains the id.
        waitFor("triggered", () -> String.valueOf(SharedPrefsUtils.getActivatedRemindersList()).contains(id));
        return id;
    }

    /** Opens the screen with notification 101's content intent, as a tap does. */
    private ActivityPendingReminders open(String... ids) {
        // Waits for notification 101 and uses its content intent, so the screen lists what the
        // notification covers.
        waitFor("notification 101", () -> d.notification(101) != null);
        Intent tap = shadowOf(d.notification(101).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(ActivityPendingReminders.class, tap).setup().get();
    }

    /**
     * Waits until the current page's fragment has a view, then clicks the child with the given id.
     */
    private static void click(ViewPager pager, int id) {
        waitFor("page view", () -> current(pager).getView() != null);
        current(pager).getView().findViewById(id).performClick();
    }

    /**
     * Clicks a button that opens a popup and returns the latest popup window, asserting that it is
     * showing.
     */
    private PopupWindow popup(ViewPager pager, int id) {
        click(pager, id);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals(true, popup.isShowing());
        return popup;
    }

    /**
     * Fragment of the page the pager shows now.
     */
    private static FragmentPendingReminder current(ViewPager pager) {
        return page(pager, pager.getCurrentItem());
    }

    /**
     * Casts the pager's adapter to FragmentStatePagerAdapter and returns its getItem result for
     * the position as a FragmentPendingReminder.
     */
    private static FragmentPendingReminder page(ViewPager pager, int position) {
        return (FragmentPendingReminder) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter())
                .getItem(position);
    }
}
