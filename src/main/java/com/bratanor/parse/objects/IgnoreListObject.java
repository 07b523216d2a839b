/*
 * Keeps the current user's ignored senders as Parse rows holding an ignored friend's id and name,
 * mirrored in the local datastore. SyncMyIgnoreList pages server rows into local pins, and
 * isInIgnoreList answers from those pins. addToIgnoreList and saveIgnoredFriendsList change both
 * the pins and the server. saveIgnoredFriendsList compares a wanted list of FriendObjects with the
 * pinned rows on a background thread: it pins and saves the new rows, unpins and deletes the
 * dropped ones, then reports on the main thread.
 */
package com.bratanor.parse.objects;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.bratanor.custom.objects.FriendObject;
import com.bratanor.services.SyncService;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.LogUtils;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("IgnoreListObject")
public class IgnoreListObject extends ParseObject {

    private static final String FIELD_MEMBER_NAME = "ignoredFriendName";
    private static final String FIELD_MEMBER_ID = "ignoredFriendId";

    /**
     * Paging state that SyncMyIgnoreList keeps between its recursive calls. While it is null, the
     * next call starts again at the first page.
     */
    private static ParseQuery<IgnoreListObject> query;
    private static final String TAG = IgnoreListObject.class.getSimpleName();

    public static ParseQuery<IgnoreListObject> getQuery() {
        return ParseQuery.getQuery(TAG);
    }

    /**
     * Parse builds subclass instances through a public no-argument constructor, which leaves every
     * field unset.
     */
    public IgnoreListObject() {
        super();

    }

    public IgnoreListObject(String id, String name) {
        setFieldId(id);
        setFieldName(name);
        // A row built this way can be read and written only by the current user.
        setIgnoreListAcl();
    }

    public void setIgnoreListAcl() {
        ParseACL acl = new ParseACL(CurrentUser.getInstance().getParseUser());
        setACL(acl);
    }

    public String getFieldName() {
        return getString(FIELD_MEMBER_NAME);
    }

    public String getFieldId() {
        return getString(FIELD_MEMBER_ID);
    }

    public void setFieldId(String id) {
        put(FIELD_MEMBER_ID, id);
    }

    public void setFieldName(String name) {
        put(FIELD_MEMBER_NAME, name);
    }

    public static boolean isInIgnoreList(ReminderObject reminder) {
        String senderId = reminder.getFieldSenderId();
        ParseQuery<IgnoreListObject> query = getQuery();
        // Only the pinned copy is checked, so a sender counts as ignored only after a sync or a
        // local pin has stored its row.
        query.fromLocalDatastore();
        query.whereEqualTo(FIELD_MEMBER_ID, senderId);
        int resultsCount = 0;

        try {
            resultsCount = query.count();
        } catch (com.parse.ParseException e) {
            LogUtils.e(TAG, LogUtils.TAG_FETCH_IGNORE_LIST, e);
        }

        return resultsCount > 0 ? true : false;
    }

    public static boolean SyncMyIgnoreList(SyncService syncService) {

        // Same paging scheme as GroupObject.syncAllGroups: the static query keeps its skip offset
        // between recursive calls and is cleared after a short page or an error. There is no
        // where clause, so every row the server returns is pinned.
        if (query == null) {
            query = getQuery();
            query.setLimit(1000);
        }

        List<IgnoreListObject> results = null;

        try {
            results = query.find();
        } catch (com.parse.ParseException e) {
            LogUtils.e(TAG, LogUtils.TAG_FETCH_IGNORE_LIST, e);
            query = null;
            return false;
        }

        if (!CollectionUtils.isEmpty(results))
            try {
                ParseObject.pinAll(results);
            } catch (com.parse.ParseException e1) {
                LogUtils.e(TAG, LogUtils.TAG_SAVE_IGNORE_LIST_TO_LOCAL_DB, e1);
                query = null;
                return false;
            }

        // For example, a page of 1000 rows moves skip to 1000 and recurses, while a page of 240
        // rows ends the run and clears the query.
        if (results.size() == query.getLimit()) {
            query.setSkip(query.getSkip() + query.getLimit());
            return SyncMyIgnoreList(syncService);
        } else {
            query = null;
            return true;
        }
    }

    public static void saveIgnoredFriendsList(SaveCallback callback, ArrayList<FriendObject> ignoredFriendsList) {
        SaveIgnoredFriendsList saveListAssyncTask = new SaveIgnoredFriendsList(callback, ignoredFriendsList);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        saveListAssyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void clearIgnoreListDatabase() {

        try {
            IgnoreListObject.unpinAll();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    private static ArrayList<IgnoreListObject> convertFriendObjectToIgnoredFriendObject(ArrayList<FriendObject> friendsList) {
        ArrayList<IgnoreListObject> ignoredFriendsList = new ArrayList<IgnoreListObject>();

        for (FriendObject friendObject : friendsList) {
            ignoredFriendsList.add(new IgnoreListObject(friendObject.getId(), friendObject.getName()));
        }

        return ignoredFriendsList;
    }

    /**
     * Reads only the local datastore, and the raw FindCallback receives either the pinned rows or
     * the error.
     */
    public static void getIgnoredFriendsList(FindCallback callback) {

        ParseQuery<IgnoreListObject> query = getQuery();
        query.fromLocalDatastore();
        query.findInBackground(callback);
    }

    /**
     * Brings the pinned and stored ignore list in line with the given friends by taking a
     * difference, so rows that are unchanged are neither rewritten nor deleted.
     */
    private static class SaveIgnoredFriendsList extends AsyncTask<Void, Void, Boolean> {

        SaveCallback mCallback;
        ArrayList<FriendObject> mIgnoredFriendsList;

        public SaveIgnoredFriendsList(SaveCallback callback, ArrayList<FriendObject> ignoredFriendsList) {
            mCallback = callback;
            mIgnoredFriendsList = ignoredFriendsList;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ParseQuery<IgnoreListObject> query = IgnoreListObject.getQuery();
            query.fromLocalDatastore();
            // The new objects already carry an ACL from their constructor and have no objectId
            // yet.
            List<IgnoreListObject> ignoredFriendsObjectsList = convertFriendObjectToIgnoredFriendObject(mIgnoredFriendsList);
            List<IgnoreListObject> localIgnoredFriendsObjectsList;
            List<IgnoreListObject> ignoreListToRemove = new ArrayList<IgnoreListObject>();
            List<IgnoreListObject> ignoreListToSave = new ArrayList<IgnoreListObject>();

            try {
                // If the local read fails, nothing is changed, but onPostExecute still calls the
                // callback.
                localIgnoredFriendsObjectsList = query.find();
            } catch (ParseException e) {
                LogUtils.e(TAG, LogUtils.TAG_SAVE_IGNORE_LIST_TO_LOCAL_DB, e);
                return false;
            }

            // Rows are matched by the ignored friend's id: new objects never equal stored ones.
            List<String> localIds = new ArrayList<String>();
            for (IgnoreListObject localFriend : localIgnoredFriendsObjectsList)
                localIds.add(localFriend.getFieldId());

            for (IgnoreListObject ignoredFriend : ignoredFriendsObjectsList) {
                // For example, pinned ids {a, b} and wanted ids {b, c} save only c here and remove
                // only a below.
                if (!localIds.contains(ignoredFriend.getFieldId())) {
                    ignoredFriend.setIgnoreListAcl();
                    ignoreListToSave.add(ignoredFriend);
                }
            }

            for (IgnoreListObject ignoredFriend : localIgnoredFriendsObjectsList) {
                // Each stored row is rebuilt as a FriendObject from its id and name, and matching
                // it to the wanted list relies on FriendObject's equals.
                if (!mIgnoredFriendsList.contains(new FriendObject(ignoredFriend.getFieldId(), ignoredFriend.getFieldName()))) {
                    ignoreListToRemove.add(ignoredFriend);
                }
            }

            try {
                // Unpinning runs first and synchronously, so if it throws, the server delete in
                // the same block is skipped.
                IgnoreListObject.unpinAll(ignoreListToRemove);
                IgnoreListObject.deleteAllInBackground(ignoreListToRemove);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                // Pinning first lets isInIgnoreList see the new rows at once while the server save
                // continues in the background. If the pin throws, that save is skipped.
                IgnoreListObject.pinAll(ignoreListToSave);
                IgnoreListObject.saveAllInBackground(ignoreListToSave);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The task returns true even when the removal or save steps above failed.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The callback always receives a null error, whatever doInBackground returned.
            mCallback.done(null);

        }

    }

    public static void addToIgnoreList(String senderId, String senderName) {
        // A sender without an id or a name is not added.
        if (TextUtils.isEmpty(senderId) || TextUtils.isEmpty(senderName))
            return;
        IgnoreListObject ignoredSender = new IgnoreListObject(senderId, senderName);
        // The pin makes the row visible to isInIgnoreList locally, and saveEventually keeps
        // retrying the server write while the device is offline.
        ignoredSender.pinInBackground();
        ignoredSender.saveEventually();

    }

}
