package com.bratanor.interfaces;

import com.bratanor.parse.objects.ReminderObject;

/**
 * A callback for a fragment to request the parent activity to get the current reminder in edit.
 *
 */
public interface PendingReminderCallbacks {
	/**
	 * Returns the reminder currently being edited.
	 */
	public ReminderObject getPendingReminder();
}
