package com.bratanor.custom.objects;

/**
 * Holds intent extra key names; each key string equals its field name.
 */
public class IntentExtras {
	/**
	 * Intent extra key carrying the reminder trigger type.
	 */
	public static String ReminderTriggetType = "ReminderTriggetType";
}
