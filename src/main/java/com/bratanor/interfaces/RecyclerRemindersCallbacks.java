package com.bratanor.interfaces;

import android.view.View;

import com.bratanor.parse.objects.ReminderObject;

/**
 * Callback for selection in a reminders list.
 *
 */
public interface RecyclerRemindersCallbacks {
	/**
	 * Called when selected a reminder
	 * 
	 * @param reminder
	 * 			Reminder object
	 *           
	 * @param position
	 * 			Index in the recyclerview, <b>including suggestions</b>
	 * 
	 * @param R_view
	 *            The view of the clicked item.
	 */
	public void OnItemClickListener(ReminderObject reminder, int position, View R_view);

	/**
	 * Called when held a reminder
	 * 
	 * @param reminder
	 * 			Reminder object
	 *           
	 * @param position
	 * 			Index in the recyclerview, <b>including suggestions</b>
	 */
	public void OnItemLongClickListener(ReminderObject reminder, int position);

	/**
	 * Called when the last selection was removed <br>
	 * from the adapter and it is no longer in ActionMode.
	 */
	public void OnEmptySelectionInActionMode();
}
