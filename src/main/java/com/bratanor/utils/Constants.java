/*
 * Collects shared string keys and integer codes, with nested classes grouping the intent actions
 * and the UI callback events.
 */
package com.bratanor.utils;

public class Constants {

	public static final String USER_PARSE_ID="userParseId";
	public static final String USER_FACEBOOK_ID="userFacebookId";
	
	public static final String EXTRA_GROUP_ID="com.bratanor.extra.group.id";
	
	/**
	 * Negative sentinel meaning no fragment ID.
	 */
	public static final int FRAGMENT_NO_ID=-1;
	public static final int NUMBER_1= 1;
	public static final int MINUS_1= -1;
	
	public static final String PARSE_ALERT="alert";
	public static final String PARSE_DATA="com.parse.Data";

    public static final String SETTING_POPUP_OPEN_CONTENT = "popupopencontent";

    public static final float MAP_DEFAULT_ZOOM = 12f;
    /**
     * Intent keys: ACTION carries 0 for a new reminder or 1 for editing one, and
     * ACTION_EDIT_REMINDER_DATA names the extra that holds the edited data.
     */
    public static class IntentActions {
        public static final String ACTION = "com.bratanor.intent.action" ;
        public static final int ACTION_NEW_REMINDER = 0;
        public static final int ACTION_EDIT_REMINDER = 1;

        public static final String ACTION_EDIT_REMINDER_DATA = "com.bratanor.action.edit.reminder.data";
    }

    /**
     * Event codes 0 through 11 under the ACTION key, each distinct, so a new code needs an unused
     * value. They overlap IntentActions numerically but use a different ACTION string, which keeps
     * the two sets apart.
     */
    public static class UICallbacksConstants {
        public static final String ACTION = "com.bratanor.action";
        public static final int ACTION_NEW_REMINDER                 = 0;
        public static final int ACTION_REMINDER_TRIGGER             = 1;
        public static final int ACTION_LOGIN_COMPLETED              = 2;
        public static final int ACTION_CONNECTIVITY_CHANGED         = 3;
        public static final int ACTION_SYNC_COMPLETED               = 4;
        public static final int ACTION_LOGOUT_COMPLETED             = 5;
        public static final int ACTION_GROUP_UPDATED                = 6;
        public static final int ACTION_GROUP_FAILED_TO_SEND         = 7;
        public static final int ACTION_REQUEST_LOGIN                = 8;
        public static final int ACTION_REMINDER_DELETED             = 9;
        public static final int ACTION_GROUP_DELETED                = 10;
        public static final int ACTION_REMINDER_ADDED_TO_TRIGGERED_LIST = 11;

        /**
         * Extra keys for the payloads that go with the login, connectivity, sync and
         * reminder-deleted events.
         */
        public static final String ACTION_LOGIN_COMPLETED_DATA  = "com.bratanor.login.completed.data";
        public static final String ACTION_CONNECTIVITY_CHANGED_DATA = "com.bratanor.connectivity.changed.data";
        public static final String ACTION_SYNC_COMPLETED_DATA    = "com.bratanor.sync.completed.data";
        public static final String ACTION_REMINDER_DELETED_DATA    = "com.bratanor.reminder.deleted.data";

    }
}
