/*
 * Checks the floating window that shows triggered reminders when the floating-window preference is
 * on. Tests build FloatingWindowService with Robolectric's ServiceController and feed it start
 * intents through startCommand with rising start ids. They find the added window through the
 * shadow WindowManager and then click its views. Backend, push, alarm and notification helpers
 * come from a DeliveryTest instance whose app field each test must set before using it.
 */
package com.bratanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import com.bratanor.adapters.PopUpRemindersRecyclerAdapter;
import com.bratanor.services.FloatingWindowService;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.SharedPrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** With key_is_fwe on, a triggered reminder shows in the floating window; notification 101 opens its content. */
public class FloatingWindowTest extends AppTestBase {

    /**
     * Used only as a helper holder, never run as a test, and its app field is empty until a test
     * assigns it.
     */
    private final DeliveryTest delivery = new DeliveryTest(); // its backend, push and alarm helpers

    @Test
    public void triggeredReminderShowsInFloatingWindow() throws Exception {
        delivery.app = app;
        signIn("10001");
        SharedPrefsUtils.put(SharedPrefsUtils.KEY_IS_FLOATING_WINDOW_ENABLED, true);
        String id = DeliveryTest.timedReminder(DeliveryTest.BOB, "Bob", 3600000);
        // The second reminder is created and pushed up front so its alarm exists when the strip
        // test needs it.
        String next = DeliveryTest.timedReminder(DeliveryTest.BOB, "Bob", 3600000);
        delivery.push(id, DeliveryTest.BOB, "Bob", 0);
        delivery.push(next, DeliveryTest.BOB, "Bob", 0);
        waitFor("alarm", () -> delivery.alarm(id, null) != null);
        delivery.fire(delivery.alarm(id, null).operation);

        // The alarm's receiver must start the window service carrying the triggered reminder's
        // objectId.
        Intent start = nextStartedService(FloatingWindowService.class);
        assertEquals(id, start.getStringExtra("objectId"));
        // Start id 1; later commands use 2 and 3, as repeated starts would.
        ServiceController<FloatingWindowService> service =
                Robolectric.buildService(FloatingWindowService.class, start).create().startCommand(0, 1);
        ShadowWindowManagerImpl wm = Shadow.extract(service.get().getSystemService(WindowManager.class));
        // A one-element array lets the lambda hand the found view out.
        View[] added = new View[1];
        waitFor("window added", () -> {
            for (View view : wm.getViews()) {
                // The window is recognised by its content group; the loop keeps the last matching
                // view.
                if (view.findViewById(R.id.popup_content_vg) != null) {
                    added[0] = view;
                }
            }
            return added[0] != null;
        });
        View window = added[0];
        waitFor("window attached", window::isAttachedToWindow);
        View content = window.findViewById(R.id.popup_content_vg);
        // The window opens with its content collapsed.
        assertEquals(View.GONE, content.getVisibility());

        waitFor("notification 101", () -> delivery.notification(101) != null);
        Intent tap = shadowOf(delivery.notification(101).contentIntent).getSavedIntent();
        assertEquals(FloatingWindowService.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("popupopencontent", false));
        // Delivers the notification's tap intent as a new start command, which must expand the
        // content.
        service.withIntent(tap).startCommand(0, 2);
        waitFor("content open", () -> content.getVisibility() == View.VISIBLE);

        // A second reminder joins the strip; done drops the shown one, and a tap on its row as it
        // leaves the strip is ignored.
        waitFor("second alarm", () -> delivery.alarm(next, null) != null);
        delivery.fire(delivery.alarm(next, null).operation);
        service.withIntent(nextStartedService(FloatingWindowService.class)).startCommand(0, 3);
        RecyclerView strip = (RecyclerView) window.findViewById(R.id.ps_listview);
        waitFor("two in the strip", () -> strip.getChildCount() == 2);
        // The row is captured before done so that the late click below hits a row that is already
        // leaving.
        View shownRow = strip.getChildAt(0);
        window.findViewById(R.id.rpn_done).performClick();
        shownRow.performClick();
        // The stale click must neither remove the remaining reminder nor stop the service.
        assertEquals(1, strip.getAdapter().getItemCount());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Notification 101 is reposted for the reminder left in the strip, titled with its sender.
        waitFor("notification for the one left", () -> delivery.notification(101) != null
                && "Bob".equals(String.valueOf(delivery.notification(101).extras.getCharSequence(Notification.EXTRA_TITLE))));

        window.findViewById(R.id.rpn_done).performClick();
        // Done on the last reminder stops the service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        waitFor("window removed", () -> !window.isAttachedToWindow());
        // Emptying the window clears the activated list entirely, so it reads as null rather than
        // empty.
        assertNull(SharedPrefsUtils.getActivatedRemindersList());
        waitFor("notification 101 cancelled", () -> delivery.notification(101) == null);
    }

    @Test
    public void nextTimeClosesTheReminderItWasChosenFor() throws Exception {
        delivery.app = app;
        signIn("10001");
        // Both are enter-triggered location reminders from the same sender, so only the objectId
        // tells them apart.
        String first = DeliveryTest.locationReminder(0, null), second = DeliveryTest.locationReminder(0, null);
        delivery.push(first, DeliveryTest.BOB, "Bob", 1);
        delivery.push(second, DeliveryTest.BOB, "Bob", 1);
        waitFor("both armed", () -> delivery.proximity(first) != null && delivery.proximity(second) != null);
        ServiceController<FloatingWindowService> service = Robolectric.buildService(FloatingWindowService.class,
                new Intent(app, FloatingWindowService.class).putExtra("objectId", first)).create().startCommand(0, 1);
        service.withIntent(new Intent(app, FloatingWindowService.class).putExtra("objectId", second)).startCommand(0, 2);
        ShadowWindowManagerImpl wm = Shadow.extract(service.get().getSystemService(WindowManager.class));
        View[] added = new View[1];
        waitFor("window added", () -> {
            for (View view : wm.getViews()) {
                // Keeps the last view that holds the strip.
                added[0] = view.findViewById(R.id.ps_listview) != null ? view : added[0];
            }
            return added[0] != null;
        });
        View window = added[0];
        RecyclerView strip = window.findViewById(R.id.ps_listview);
        waitFor("two in the strip", () -> strip.getAdapter().getItemCount() == 2);
        service.withIntent(new Intent(app, FloatingWindowService.class).putExtra("popupopencontent", true)).startCommand(0, 3);
        waitFor("strip laid out", () -> strip.getChildCount() == 2);
        List<String> reported = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records only action-1 callbacks that report the reminder as activated in the
                // local store, that is, the re-arming that "next time" triggers.
                if (intent.getIntExtra("com.bratanor.action", -1) == 1 && intent.getBooleanExtra("isActivatedInLocalDB", false)) {
                    reported.add(intent.getStringExtra("objectId"));
                }
            }
        }, new IntentFilter("com.bratanor.UICALLBACKS"));

        window.findViewById(R.id.rpn_snooze).performClick(); // the first is shown
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ps_next_time).performClick();
        // Picking another row right after "next time" must not move that choice to the newly
        // picked reminder.
        strip.getChildAt(1).performClick(); // the second is picked before the activation reports back
        waitFor("first re-armed", () -> reported.contains(first));
        // Exactly one report, for the first reminder: "next time" applied only to the reminder
        // shown when it was chosen.
        assertEquals(Collections.singletonList(first), reported);
        assertEquals(1, strip.getAdapter().getItemCount());
        assertEquals(second, ((PopUpRemindersRecyclerAdapter) strip.getAdapter()).getItem(0).getObjectId());
        window.findViewById(R.id.rpn_done).performClick();
        service.destroy();
    }

    private Intent nextStartedService(Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            // Each call removes one started service; intents of other components are thrown away,
            // not kept for later calls.
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null && type.getName().equals(i.getComponent().getClassName())) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
