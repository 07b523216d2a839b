package com.bratanor.interfaces;

import com.bratanor.custom.objects.FriendObject;

/**
 * Callback for selection in a friends list.
 *
 */
public interface RecyclerFriendsCallbacks {
	/**
	 * Called when selected a friend
	 * 
	 * @param graphUser
	 * 			Recipient object
	 * 
	 * @param position
	 * 			Index in the recyclerview
	 */
	public void OnItemClickListener(FriendObject graphUser, int position);

	/**
	 * Called when a friend is held; position is the index in the recyclerview.
	 */
	public void OnItemLongClickListener(FriendObject graphUser, int position);
}
