/*
 * Maps a Parse row holding a group: a name, a creator id and two member arrays, ids and names,
 * kept in step by index. Writers replace or trim both arrays together, and getSelectedFriends
 * pairs them back into FriendObject values. Reads go to the local datastore: getMyGroups fills the
 * shared mGroupsCache, which getGroupById then scans. syncAllGroups pages the creator's groups
 * from the server and pins them, and clearGroupsDatabase drops the cache and unpins.
 */
package com.bratanor.parse.objects;

import com.bratanor.custom.objects.FriendObject;
import com.bratanor.services.SyncService;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.Utils;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@ParseClassName("GroupObject")
public class GroupObject extends ParseObject {

    private static final String FIELD_GROUP_NAME = "groupName";
    private static final String FIELD_GROUP_CREATOR = "groupCreator";
    private static final String FIELD_GROUP_MEMBERS = "groupMembers";
    private static final String FIELD_GROUP_MEMBERS_NAMES = "groupMembersNames";
    public static final String FIELD_OBJECT_ID = "objectId";

    /**
     * Holds the query between recursive syncAllGroups calls so the skip offset carries from page
     * to page. It is reset to null when a sync ends with a short page or fails.
     */
    private static ParseQuery<GroupObject> query;
    private static final String TAG = GroupObject.class.getSimpleName();
    /**
     * Shared by getMyGroups and getGroupById, where a null or empty list makes both query the
     * local datastore. Within this class it is filled only by getMyGroups and cleared only by
     * clearGroupsDatabase.
     */
    public static List<GroupObject> mGroupsCache;

    public interface GetGroupCallback {
        public void onDone(GroupObject object);
    }

    public static ParseQuery<GroupObject> getQuery() {
        return ParseQuery.getQuery(TAG);
    }

    public void setGroupCreator(String value) {
        put(FIELD_GROUP_CREATOR, value);
    }

    /**
     * The callback hears how the immediate save went.
     */
    public void saveGroupInBackground(final SaveCallback callback) {
        // This ACL gives read and write access to the current user alone.
        ParseACL acl = new ParseACL(CurrentUser.getInstance().getParseUser());
        setACL(acl);
        saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                // A failed immediate save is queued with saveEventually, yet the caller still gets
                // that first error, so a non-null e does not mean the group is lost.
                if (e != null)
                    saveEventually();
                callback.done(e);
            }
        });
    }

    public String getGroupCreator() {
        return getString(FIELD_GROUP_CREATOR);
    }

    public void setGroupName(String value) {
        put(FIELD_GROUP_NAME, value);
    }

    public String getGroupName() {
        return getString(FIELD_GROUP_NAME);
    }

    public String getGroupInitials() {
        // Takes the first character of the name, so "Family" gives "F". The name must be set and
        // non-empty.
        return getString(FIELD_GROUP_NAME).substring(0, 1);
    }

    public void setFriendsObjects(ArrayList<FriendObject> array) {
        // first remove the current members
        remove(FIELD_GROUP_MEMBERS);
        remove(FIELD_GROUP_MEMBERS_NAMES);

        // then add the added members
        for (FriendObject member : array) {
            addMember(member.getId());
            addMemberName(member.getName());
        }
    }

    public void removeFriendObject(FriendObject member) {
        // removeAll drops every entry equal to the given id. Two members may share a name, so
        // only the name at that id's index goes.
        int index = getMembersList().indexOf(member.getId());
        removeMember(Utils.stringToArray(member.getId()));
        if (index >= 0)
            removeMemberName(index);
    }

    private void addMember(String member) {
        add(FIELD_GROUP_MEMBERS, member);
    }

    private void removeMember(Collection<String> member) {
        removeAll(FIELD_GROUP_MEMBERS, member);
    }

    private void addMemberName(String memberName) {
        add(FIELD_GROUP_MEMBERS_NAMES, memberName);
    }

    private void removeMemberName(int index) {
        // Parse arrays have no remove-at-index operation, so the names are copied, trimmed and put
        // back as a whole array.
        List<String> membersNames = new ArrayList<String>(getMembersNamesList());
        membersNames.remove(index);
        put(FIELD_GROUP_MEMBERS_NAMES, membersNames);
    }

    public List<String> getMembersList() {
        List<String> members = getList(FIELD_GROUP_MEMBERS);
        // A missing array reads as an immutable empty list, so callers can size and iterate it
        // without null checks but must not add to it.
        return members == null ? Collections.<String> emptyList() : members;
    }

    public List<String> getMembersNamesList() {
        List<String> membersNames = getList(FIELD_GROUP_MEMBERS_NAMES);
        return membersNames == null ? Collections.<String> emptyList() : membersNames;
    }

    public String getMembersCount() {
        // The count comes back as text, so three ids give "3".
        return String.valueOf(getMembersList().size());
    }

    public ArrayList<FriendObject> getSelectedFriends() {
        ArrayList<FriendObject> freindsList = new ArrayList<FriendObject>();
        List<String> ids = getMembersList();
        List<String> names = getMembersNamesList();
        // Walks the id array and takes the name at the same index, relying on the parallel order
        // that setFriendsObjects and removeFriendObject keep.
        for (int i = 0; i < ids.size(); i++) {
            freindsList.add(new FriendObject(ids.get(i), names.get(i)));
        }

        return freindsList;
    }

    public static void getMyGroups(final FindCallback<GroupObject> findCallback) {
        // An empty cache triggers a local datastore read. A filled cache answers at once on the
        // caller's thread with a null error.
        if (CollectionUtils.isEmpty(mGroupsCache)) {
            ParseQuery<GroupObject> query = getQuery();
            query.fromLocalDatastore();
            query.findInBackground(new FindCallback<GroupObject>() {

                public void done(List<GroupObject> results, com.parse.ParseException e) {
                    if (e != null)
                        LogUtils.e(TAG, LogUtils.TAG_FETCH_GROUPS, e);
                    else {
                        // On an error the cache keeps its old value, and the callback still
                        // receives both the results and the error.
                        mGroupsCache = results;
                    }
                    findCallback.done(results, e);
                }
            });
        } else {
            findCallback.done(mGroupsCache, null);
        }
    }

    public static void getGroupById(String objectId, final GetGroupCallback callback) {

        // Without a cache the lookup is a local datastore query on objectId. With a cache it is a
        // linear scan of the cached groups.
        if (CollectionUtils.isEmpty(mGroupsCache)) {
            final ParseQuery<GroupObject> query = getQuery();
            query.fromLocalDatastore();
            query.whereEqualTo(FIELD_OBJECT_ID, objectId);
            query.findInBackground(new FindCallback<GroupObject>() {

                @Override
                public void done(List<GroupObject> results, com.parse.ParseException e) {
                    if (e != null) {
                        LogUtils.e(TAG, LogUtils.TAG_FETCH_GROUPS, e);

                    } else {
                        if (!CollectionUtils.isEmpty(results)) {
                            // Only the first match is used, and an empty result yields null.
                            callback.onDone(results.get(0));
                        } else {
                            callback.onDone(null);
                        }
                    }
                }
            });

        } else {
            for (GroupObject object : mGroupsCache) {
                if (objectId.equals(object.getObjectId())) {
                    callback.onDone(object);
                    return;
                }
            }
            // Reached when no cached group has that id.
            callback.onDone(null);
        }
    }

    public static boolean syncAllGroups(SyncService syncService) {
        // The creator's Facebook id is read only when a new paging run starts, so later pages of
        // the same run keep the same filter.
        if (query == null) {
            String creator = CurrentUser.getInstance().getFacebookId();
            query = getQuery();
            query.whereEqualTo(FIELD_GROUP_CREATOR, creator);
            // The page size of 1000 is also the value results.size() is compared against below.
            query.setLimit(1000);
        }

        List<GroupObject> results = null;

        try {
            results = query.find();
        } catch (com.parse.ParseException e) {
            LogUtils.e(TAG, LogUtils.TAG_FETCH_GROUPS, e);
            query = null;
            return false;
        }

        // An empty page skips pinning and then ends the run, since zero never equals the limit.
        if (!CollectionUtils.isEmpty(results)) {
            try {

                ParseObject.pinAll(results);

            } catch (com.parse.ParseException e) {
                LogUtils.e(TAG, LogUtils.TAG_SAVE_GROUP_TO_LOCAL_DB, e);
                query = null;
                return false;
            }
        }

        // A full page means more may follow. With 2500 groups the pages start at 0, 1000 and 2000,
        // and the last page of 500 ends the sync. On an error the query is dropped, so the next
        // sync starts again from the first page, for the user signed in then.
        if (results.size() == query.getLimit()) {
            query.setSkip(query.getSkip() + query.getLimit());
            // Each full page adds one recursive call, so a run over N groups makes N / 1000 + 1
            // calls. For example, 2500 groups make three calls and 2000 groups also make three,
            // the last one returning an empty page.
            return syncAllGroups(syncService);
        } else {
            query = null;
            return true;
        }
    }

    public static void clearGroupsDatabase() {
        // The cache is dropped first so that the next getMyGroups or getGroupById reads the local
        // datastore again.
        mGroupsCache = null;
        try {
            GroupObject.unpinAll();
        } catch (com.parse.ParseException e) {
            // An unpin failure is only printed and is not reported to the caller.
            e.printStackTrace();
        }
    }
}
