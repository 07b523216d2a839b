/*
 * Drives the groups tab of ActivityMain, ActivityEditGroup and the members step of
 * ActivityAddReminderFlow as user 10003, and checks the results on the REST backend with
 * master-key queries. Seeded groups get nanoTime-suffixed names so that runs sharing the backend
 * find only their own rows. Helpers locate a group's position by name in GroupsRecyclerAdapter,
 * scroll to it and wait for its view holder before clicking. The backend is queried again until it
 * reflects each UI action, because saves and deletes complete asynchronously.
 */
package com.bratanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bratanor.activities.ActivityAddReminderFlow;
import com.bratanor.activities.ActivityEditGroup;
import com.bratanor.activities.ActivityMain;
import com.bratanor.adapters.GroupsRecyclerAdapter;
import com.bratanor.parse.objects.GroupObject;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The groups tab and ActivityEditGroup. Carol (10003) is friends with Alice, Bob and Dan. */
public class GroupsTest extends AppTestBase {

    private static final String ME = "10003";

    @Test
    public void groupsTabListsMyGroups() throws Exception {
        String name = "Trip " + System.nanoTime();
        // Seeds the group with two members, which gives the "2 Members" count below.
        backendCreateGroup(name);
        signIn(ME);
        ActivityMain main = openGroupsTab();

        View row = groupRow(main, name);
        assertEquals("2 Members", ((TextView) row.findViewById(R.id.rg_members_count)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.rg_initial_letter)).getDrawable() instanceof TextDrawable);
    }

    @Test
    public void deleteGroupFromActionMode() throws Exception {
        String name = "Gone " + System.nanoTime();
        backendCreateGroup(name);
        signIn(ME);
        ActivityMain main = openGroupsTab();

        View row = groupRow(main, name);
        // A long click starts the action mode that shows the delete action.
        row.performLongClick();
        waitFor("action mode", () -> main.findViewById(R.id.action_delete) != null);
        main.findViewById(R.id.action_delete).performClick();
        waitFor("confirm dialog", () -> confirmButton(main) != null);
        confirmButton(main).performClick();
        // The row is clicked after deletion is confirmed; neither click may start an activity,
        // which the null check confirms.
        row.performClick(); // a tap on the row while it leaves the list does nothing
        row.performLongClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // backendCount returns -1 on a failed query, so the wait only ends once the backend really
        // holds zero matches.
        waitFor("deleted on the backend", () -> backendCount(name) == 0);
        assertEquals(-1, groupPosition(main, name));
        // Deletion must also unpin the group from the local datastore.
        assertTrue(GroupObject.getQuery().fromLocalDatastore().whereEqualTo("groupName", name).find().isEmpty());
    }

    @Test
    public void createGroupAndPickItInReminderFlow() throws Exception {
        String name = "Bob's team " + System.nanoTime();
        signIn(ME);
        ActivityMain main = openGroupsTab();
        main.findViewById(R.id.am_fab).performClick();
        // A new group is expected to start the editor with no group id extra.
        ActivityEditGroup edit = startEditGroup(main, null);
        ((EditText) edit.findViewById(R.id.aeg_group_name)).setText(name);
        addMember(edit, "Alice");
        addMember(edit, "Bob");
        edit.findViewById(R.id.aeg_save_button).performClick();

        waitFor("group row", () -> groupPosition(main, name) >= 0);
        waitFor("group on the backend", () -> backendCount(name) == 1);
        JSONObject saved = backendFind("GroupObject", where(name)).getJSONObject(0);
        assertEquals(ME, saved.getString("groupCreator"));
        // Member ids are stored in the order the friends were added.
        assertEquals("[\"10001\",\"10002\"]", saved.getJSONArray("groupMembers").toString());

        main.findViewById(R.id.tb_plus).performClick();
        Intent flowIntent = shadowOf(main).getNextStartedActivity();
        ActivityAddReminderFlow flow = Robolectric.buildActivity(ActivityAddReminderFlow.class, flowIntent).setup().get();
        EditText search = (EditText) flow.findViewById(R.id.fsm_search_edittext);
        search.setText(name);
        RecyclerView members = (RecyclerView) flow.findViewById(R.id.fsm_list_view);
        // Searching by the group's name must leave one row, the group itself.
        waitFor("group in the members step", () -> members.getChildCount() == 1
                && name.equals(((TextView) members.getChildAt(0).findViewById(R.id.rfs_username)).getText().toString()));
        View groupRow = members.getChildAt(0);
        groupRow.performClick();
        // Selecting the group puts all of its member ids into the pending reminder's recipients.
        assertEquals("[10001, 10002]", ReminderObject.getPendingReminder().getFieldRecipientsIds().toString());

        // A tap while the search rebuilds the rows, before they are laid out again, is dropped.
        search.setText("Bob");
        // Idles the main looper in 10 ms steps, at most 2000 times, until the new search results
        // arrive. The clock never advances, so no layout pass runs and the old group row stays
        // attached but stale.
        for (int i = 0; i < 2000 && members.getAdapter().getItemCount() < 2; i++) { // the clock stands: no layout runs
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A tap on that stale row must leave the recipients unchanged.
        groupRow.performClick();
        assertEquals("[10001, 10002]", ReminderObject.getPendingReminder().getFieldRecipientsIds().toString());

        // Unselecting Bob (the last row) unselects the group of his shown just above him.
        int bob = members.getAdapter().getItemCount() - 1;
        members.scrollToPosition(bob);
        waitFor("Bob's row", () -> members.findViewHolderForAdapterPosition(bob) != null);
        assertEquals(View.VISIBLE, groupMark(members, bob - 1));
        members.findViewHolderForAdapterPosition(bob).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[10001]", ReminderObject.getPendingReminder().getFieldRecipientsIds().toString());
        // Removing a member from the selection also clears the group's mark, since the group is no
        // longer fully selected.
        assertEquals(View.INVISIBLE, groupMark(members, bob - 1));
    }

    @Test
    public void editGroupRenamesAndChangesMembers() throws Exception {
        String name = "Old " + System.nanoTime(), newName = "New" + name;
        backendCreateGroup(name);
        signIn(ME);
        ActivityMain main = openGroupsTab();
        groupRow(main, name).performClick();
        // Editing an existing group passes its backend objectId to the editor.
        ActivityEditGroup edit = startEditGroup(main, backendFind("GroupObject", where(name)).getJSONObject(0).getString("objectId"));
        ListView list = (ListView) edit.findViewById(R.id.aeg_members_list);
        waitFor("members shown", () -> list.getChildCount() == 2);

        ((EditText) edit.findViewById(R.id.aeg_group_name)).setText(newName);
        // Removes the second member (Bob); adding Dan then yields 10001 and 10004.
        list.getChildAt(1).findViewById(R.id.rsf_delete).performClick();
        addMember(edit, "Dan");
        edit.findViewById(R.id.aeg_save_button).performClick();

        waitFor("renamed on the backend", () -> backendCount(newName) == 1);
        assertEquals("[\"10001\",\"10004\"]",
                backendFind("GroupObject", where(newName)).getJSONObject(0).getJSONArray("groupMembers").toString());
        waitFor("renamed row", () -> groupPosition(main, newName) >= 0);
        assertEquals(-1, groupPosition(main, name));
    }

    @Test
    public void lookingUpOneGroupKeepsTheOthers() throws Exception {
        String first = "First " + System.nanoTime(), second = "Second " + System.nanoTime();
        backendCreateGroup(first);
        backendCreateGroup(second);
        signIn(ME);
        for (String name : new String[]{first, second}) {
            List<GroupObject> found = new ArrayList<>();
            // The callback may receive null, which the assertion handles by comparing the name
            // with null.
            GroupObject.getGroupById(backendFind("GroupObject", where(name)).getJSONObject(0).getString("objectId"), found::add);
            waitFor("lookup of " + name, () -> found.size() == 1);
            assertEquals(name, found.get(0) == null ? null : found.get(0).getGroupName());
        }
        ActivityMain main = openGroupsTab();
        // Both groups must still be listed after each was looked up on its own.
        assertTrue(groupPosition(main, first) >= 0 && groupPosition(main, second) >= 0);
    }

    @Test
    public void groupNeedsNameAndMember() throws Exception {
        signIn(ME);
        ActivityMain main = openGroupsTab();
        main.findViewById(R.id.am_fab).performClick();
        ActivityEditGroup edit = startEditGroup(main, null);
        EditText nameView = (EditText) edit.findViewById(R.id.aeg_group_name);

        edit.findViewById(R.id.aeg_save_button).performClick();
        // An empty name sets a field error and keeps the editor open.
        assertNotNull(nameView.getError());
        assertFalse(edit.isFinishing());

        nameView.setText("Nobody " + System.nanoTime());
        edit.findViewById(R.id.aeg_save_button).performClick();
        // With a name but no members, a toast rejects the save and the editor stays open.
        assertEquals("Add at least one member", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    private ActivityMain openGroupsTab() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the pager is the groups tab. Loading is taken as finished once the flipper has
        // moved past its first child.
        waitFor("groups loaded", () -> main.findViewById(R.id.no_list_flipper) != null
                && ((ViewFlipper) main.findViewById(R.id.no_list_flipper)).getDisplayedChild() != 0);
        return main;
    }

    private ActivityEditGroup startEditGroup(ActivityMain main, String groupId) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityEditGroup.class.getName(), intent.getComponent().getClassName());
        // groupId is null for a new group, so the extra must then be absent.
        assertEquals(groupId, intent.getStringExtra("com.bratanor.extra.group.id"));
        return Robolectric.buildActivity(ActivityEditGroup.class, intent).setup().get();
    }

    /** Types part of a friend's name and picks the suggestion, as the dropdown's click does. */
    private static void addMember(ActivityEditGroup edit, String name) {
        AppCompatAutoCompleteTextView search = (AppCompatAutoCompleteTextView) edit.findViewById(R.id.aeg_search_edittext);
        search.setText(name);
        // Waits for exactly one suggestion so that position 0 is the named friend.
        waitFor("suggestion " + name, () -> search.getAdapter().getCount() == 1);
        // Calls the item click listener directly for position 0, with null parent and view,
        // instead of clicking a dropdown row.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    private static int groupPosition(ActivityMain main, String name) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.fmg_recycler_view);
        GroupsRecyclerAdapter adapter = (GroupsRecyclerAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A linear scan by name; -1 means the group is not listed.
            if (name.equals(adapter.getItem(i).getGroupName())) return i;
        }
        return -1;
    }

    private static View groupRow(ActivityMain main, String name) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.fmg_recycler_view);
        waitFor("group " + name, () -> groupPosition(main, name) >= 0);
        int position = groupPosition(main, name);
        list.scrollToPosition(position);
        // Scrolling only requests the move, so the view holder is waited for before its view is
        // used.
        waitFor("row " + name, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int groupMark(RecyclerView members, int position) {
        // The visibility of the row's selection mark: VISIBLE when selected, INVISIBLE when not.
        return members.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rfs_selected_imageview).getVisibility();
    }

    private static View confirmButton(ActivityMain main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            android.app.Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            // Returns the positive button of the first shown dialog fragment that has one, or null
            // while no such dialog is up.
            if (dialog != null && dialog.findViewById(Dialog.ACTION_POSITIVE) != null) return dialog.findViewById(Dialog.ACTION_POSITIVE);
        }
        return null;
    }

    private static String where(String name) throws Exception {
        return new JSONObject().put("groupName", name).toString();
    }

    private static int backendCount(String name) {
        // Any query error maps to -1, which no wait condition above accepts.
        try { return backendFind("GroupObject", where(name)).length(); } catch (Exception e) { return -1; }
    }

    /** A group of mine with Alice and Bob, stored on the backend (no ACL). */
    private static void backendCreateGroup(String name) throws Exception {
        JSONObject group = new JSONObject().put("groupName", name).put("groupCreator", ME)
                .put("groupMembers", new JSONArray().put("10001").put("10002"))
                .put("groupMembersNames", new JSONArray().put("Alice Adams").put("Bob Brown"));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1338/parse/classes/GroupObject").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Parse-Application-Id", "socialReminderApp");
        connection.setRequestProperty("X-Parse-Master-Key", "socialReminderMasterKey");
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(group.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The backend answers 201 Created to a successful create; any other code fails the test.
        assertEquals(201, connection.getResponseCode());
    }
}
