package com.bratanor.interfaces;

import com.bratanor.parse.objects.GroupObject;

/**
 * Callback for selection in a groups list.
 *
 */
public interface RecyclerGroupsCallbacks {
	/**
	 * Called when selected a group
	 * 
	 * @param group
	 * 			Group object
	 *           
	 * @param position
	 * 			Index in the recyclerview
	 */
	public void OnItemClickListener(GroupObject group, int position);

	/**
	 * Called when held a group
	 * 
	 * @param group
	 * 			Group object
	 *           
	 * @param position
	 * 			Index in the recyclerview
	 */
	public void OnItemLongClickListener(GroupObject group, int position);

	/**
	 * Called when the last selection was removed <br>
	 * from the adapter and it is no longer in ActionMode.
	 */
	public void OnEmptySelectionInActionMode();
}
