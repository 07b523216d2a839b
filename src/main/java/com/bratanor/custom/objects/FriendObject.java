/*
 * Represents either a single user (id and name) or a group (name, initials, members) in one type.
 * isGroupObject tells the two apart by whether mInitials is non-empty. The no-argument constructor
 * builds the current user: first from the name and id in SharedPrefsUtils, then from CurrentUser's
 * GraphUser, and otherwise as a "Me" placeholder. Static helpers turn lists of GraphUsers or
 * GroupObjects into FriendObjects, and equals compares ids.
 */
package com.bratanor.custom.objects;

import android.text.TextUtils;

import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.parse.objects.GroupObject;
import com.bratanor.utils.FacebookUtils;
import com.bratanor.utils.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FriendObject {
	String mUserName;
	String mId;
	String mInitials;
	ArrayList<String> mGroupMembers;

	public FriendObject() {
		String currentFacebookUserName = SharedPrefsUtils.get("key_c_user_name", "");
		String currentFacebookUserId = SharedPrefsUtils.get("key_c_user_fid", "");
		// Both saved values must be non-empty; if either is missing, the user is rebuilt from
		// CurrentUser. Null initials mark the saved user as not a group.
		if (!TextUtils.isEmpty(currentFacebookUserName) && !TextUtils.isEmpty(currentFacebookUserId)) {
			mUserName = currentFacebookUserName;
			mId = currentFacebookUserId;
			mInitials = null;
		} else {
			// get it directly from facebook
			GraphUser user = CurrentUser.getInstance().getFacebookUser();
			if (user != null)
				initUser(user);
			else {
				// Fallback when neither prefs nor CurrentUser give a user; mId stays null.
				mUserName = "Me";
				mInitials = "M";
			}
		}

	}

	/**
	 * Strings are shared, as they cannot change; the members list is copied. Null fields, as a
	 * non-group friend has, stay null.
	 */
	public FriendObject(FriendObject friendObject) {
		mUserName = friendObject.mUserName;
		mInitials = friendObject.mInitials;
		mId = friendObject.mId;
		mGroupMembers = friendObject.getMembersList() == null ? null : new ArrayList<String>(friendObject.getMembersList());
	}

	public FriendObject(GraphUser user) {
		initUser(user);
	}

	public FriendObject(String userId, String userName) {
		mUserName = userName;
		mId = userId;
	}

	public FriendObject(GroupObject groupObject) {
		mUserName = groupObject.getGroupName();
		mInitials = groupObject.getGroupInitials();
		mId = String.valueOf(new Random(System.currentTimeMillis()));
		// The members list is shared, not copied, unlike in the copy constructor. The cast throws
		// if the list is not an ArrayList.
		mGroupMembers = (ArrayList<String>) groupObject.getMembersList();
	}

	/**
	 * A friend counts as a group only when mInitials is non-null and non-empty.
	 */
	public boolean isGroupObject() {
		return !TextUtils.isEmpty(mInitials);
	}

	private void initUser(GraphUser user) {
		// A null user gives the name "null" and the id "-1" instead of throwing. So
		// convertFromGraphUsers turns null elements into such entries.
		if (user == null) {
			mUserName = "null";
			mId = "-1";
		} else {
			mUserName = user.getName();
			mId = user.getId();
		}
	}

	public String getInitials() {
		return mUserName.substring(0, 1);
	}

	public String getName() {
		return mUserName;
	}

	public String getId() {
		return mId;
	}

	public String getImageUri() {
		return FacebookUtils.getImageUrl(mId);
	}

	/**
	 * Lets callers get an image url from a bare id without building a FriendObject.
	 */
	public static String getImageUri(String id) {
		return FacebookUtils.getImageUrl(id);
	}

	public static ArrayList<FriendObject> convertFromGraphUsers(List<GraphUser> usersList) {

		ArrayList<FriendObject> friendObjects = new ArrayList<FriendObject>();
		// A null input list gives an empty list, never null.
		if (usersList != null)
			for (GraphUser graphUser : usersList)
				friendObjects.add(new FriendObject(graphUser));
		return friendObjects;

	};

	@Override
	public boolean equals(Object o) {
		// Any failure, such as o being null, o not being a FriendObject, or mId being null, is
		// caught and returns false.
		try {
			return mId.equals(((FriendObject) o).getId());
		} catch (Exception e) {
			return false;
		}
	}

	public static ArrayList<FriendObject> convertFromGroupObjects(List<GroupObject> groupObjects) {

		ArrayList<FriendObject> friendObjects = new ArrayList<FriendObject>();
		// As with convertFromGraphUsers, null input gives an empty list.
		if (groupObjects != null)
			for (GroupObject groupObject : groupObjects)
				friendObjects.add(new FriendObject(groupObject));
		return friendObjects;

	};

	public ArrayList<String> getMembersList() {
		return mGroupMembers;
	}

}
