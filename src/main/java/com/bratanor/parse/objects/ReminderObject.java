/*
 * Models a reminder as a Parse object whose fields hold sender, recipients, message, contacts, a
 * timed or location trigger, repeat rules and start and expiry dates, and turns those fields into
 * Android alarms and proximity alerts. Sending pins a reminder locally, saves it to the server,
 * then asks a cloud function to push it to recipient channels; syncing pulls the user's reminders
 * page by page and re-arms the activated ones. Every alarm of a reminder uses a request code
 * derived from its object id's hash, offset per purpose, so arming and cancelling must rebuild
 * matching intents. Static fields hold a pending reminder, the sync query and the running
 * activation check.
 */
package com.bratanor.parse.objects;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.bratanor.application.SRApplication;
import com.bratanor.custom.objects.ContactObject;
import com.bratanor.custom.objects.FriendObject;
import com.bratanor.receivers.AlarmBroadcastReceiver;
import com.bratanor.services.NewRemindersIntentService;
import com.bratanor.services.SyncService;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.DateUtils;
import com.bratanor.utils.FacebookUtils;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.NotifyUtils;
import com.bratanor.utils.ParseUtils;
import com.bratanor.utils.SharedPrefsUtils;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Parse maps this subclass to the server class named in the annotation; getQuery passes TAG, which
 * holds the same string, as the class name.
 */
@ParseClassName("ReminderObject")
public class ReminderObject extends ParseObject {
	
	/**
	 * Also used by getQuery as the Parse class name, so it has to stay equal to the annotation
	 * value.
	 */
	private static final String TAG = "ReminderObject";

	/**
	 * Column keys read and written through ParseObject get and put; the recipient and contact
	 * pairs below are parallel lists whose entries match by index.
	 */
	public static final String FIELD_ID = "objectId";
	public static final String FIELD_CREATED_AT = "createdAt";
	public static final String FIELD_UPDATED_AT = "updatedAt";
	public static final String FIELD_SENDER_ID = "sender_fb_id";
	public static final String FIELD_SENDER_NAME = "sender_display_name";
	public static final String FIELD_RECIPIENTS_IDS = "recipients_ids";
	public static final String FIELD_RECIPIENTS_NAMES = "recipients_names";
	public static final String FIELD_SUMMARY = "summary";
	public static final String FIELD_MESSAGE = "message";
	public static final String FIELD_CONTACTS_NAMES = "contacts_names";
	public static final String FIELD_CONTACTS_NUMBERS = "contacts_numbers";
	public static final String FIELD_LIST = "list";
	public static final String FIELD_TRIGGER = "trigger";
	public static final String FIELD_TRIGGER_LOCATION = "trigger_location";
	public static final String FIELD_TRIGGER_LOCATION_ACTION = "trigger_location_action";
	public static final String FIELD_RADIUS = "trigger_location_radius";
	public static final String FIELD_TRIGGER_TIME = "trigger_timed";
	public static final String FIELD_REPEAT_DAYS= "repeat_days";
	public static final String FIELD_REPEAT = "repeat";
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_START_DATE = "start_date";
	public static final String FIELD_EXPIRATION_DATE = "expiration_date";
	/**
	 * Lists of user ids. For array columns Parse equality constraints test membership, so
	 * whereEqualTo with one id finds reminders whose list contains that id, and whereNotEqualTo
	 * finds those whose list lacks it.
	 */
	public static final String FIELD_ACTIVATED_USERS_LIST = "activated_users_list";
	public static final String FIELD_DELETED_USERS_LIST = "deleted_users_list";

	/**
	 * Several of these keys name intent extras set on the alarms armed below rather than stored
	 * columns; ABSTRACT_FIELD_SUMMARY shares its string with FIELD_SUMMARY.
	 */
	public static final String ABSTRACT_FIELD_START_DATE= "abstract_start_date";
	public static final String ABSTRACT_FIELD_SUMMARY = "summary";
	public static final String ABSTRACT_FIELD_EXPIRATION = "abstract_expiration";
	public static final String ABSTRACT_FIELD_IS_SNOOZED = "isSnoozed";
	public static final String ABSTRACT_FIELD_TRIGGER_REGISTRATION_TIME = "triggerRegistrationTime";
	public static final String ABSTRACT_FIELD_IS_ACTIVATED = "isActivatedInLocalDB";
	private static final int MIN_RADIUS_WHEN_GPS_IS_OFF = 2000;

	/**
	 * Localized repeat names indexed by Repeat value, shared by all instances and filled by the
	 * constructor.
	 */
	public static ArrayList<String> repeatModeList = new ArrayList<String>();
	/**
	 * Passed as the proximity alert's expiration, where LocationManager reads -1 as no expiry; the
	 * constructor sets it, so each instance holds -1.
	 */
	private final int NO_EXPIRATION;
	/**
	 * Prefixed to each recipient id to form a push channel name in sendReminder, so id 123 becomes
	 * channel id123.
	 */
	private final static String PREFIX_ID = "id";

	private static ParseQuery<ReminderObject> query;
	/**
	 * The page most recently fetched by syncAllReminders; each page overwrites it.
	 */
	private static List<ReminderObject> serverList;
	/**
	 * One slot shared by every caller of the pending-reminder methods below, not tied to any
	 * instance.
	 */
	private static ReminderObject mPendingReminder;
	private static GetAllRemindersAsync getLastRemindersAsync;
	/**
	 * The active-check task in flight; isReminderActiveInLocalDb cancels it before starting
	 * another.
	 */
	private static IsReminderActiveInLocalDbAsync isReminderActiveInLocalDbAsync;
	private boolean fromMe;

	/**
	 * Broadcast action of proximity alert intents; deactivateTrigger and
	 * updateActivatedReminderRadius rebuild intents with this action and the same request code so
	 * they match the registered PendingIntent.
	 */
	private static final String PROX_ALERT_INTENT = "com.bratanor.ProximityAlert";

	/**
	 * Stored in FIELD_REPEAT as its int value; a missing column reads back as 0 through getInt,
	 * which is OFF.
	 */
	public enum Repeat {
		OFF(0), 
		DAILY(1), 
		WEEKLY(2), 
		MONTHLY(3),
		YEARLY(4);

		private int mValue;

		Repeat(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Localized label for this constant; each of the five constants matches one branch, so the
		 * literal fallback is returned for none of them.
		 */
		public String getName() {
			int value = getValue();
			if (value == Repeat.OFF.getValue()) {
				return SRApplication.getInstance().getString(R.string.off);
			}

			else if (value == Repeat.DAILY.getValue()) {
				return SRApplication.getInstance().getString(R.string.daily);
			} 
			else if (value == WEEKLY.getValue()) {
				return SRApplication.getInstance().getString(R.string.weekly);
			} 
			else if (value == MONTHLY.getValue()) {
				return SRApplication.getInstance().getString(R.string.monthly);
			} 
			else if (value == YEARLY.getValue()) {
				return SRApplication.getInstance().getString(R.string.yearly);
			} 

			return "Repeat Value Bug";
		}
		
		/**
		 * Maps a stored int back to a constant; values outside 0 to 4 fall back to OFF, so a bad
		 * stored value behaves as a one-time reminder.
		 */
		public static Repeat getValueOf (int value) {
			
			if (value == Repeat.OFF.getValue()) {
				return Repeat.OFF;
			}
			else if (value == Repeat.DAILY.getValue()) {
				return Repeat.DAILY;
			} 
			else if (value == Repeat.WEEKLY.getValue()) {
				return Repeat.WEEKLY;
			} 
			else if (value == Repeat.MONTHLY.getValue()) {
				return Repeat.MONTHLY;
			} 
			else if (value == Repeat.YEARLY.getValue()) {
				return Repeat.YEARLY;
			} 
			
			return Repeat.OFF;
		}

		
		/**
		 * Like getName but keyed by a raw int; an unknown value gives an empty string instead of a
		 * label.
		 */
		public static String getStringOf (int value) {
			
			if (value == Repeat.OFF.getValue()) {
				return SRApplication.getInstance().getString(R.string.off);
			}
			else if (value == Repeat.DAILY.getValue()) {
				return SRApplication.getInstance().getString(R.string.daily);
			} 
			else if (value == Repeat.WEEKLY.getValue()) {
				return SRApplication.getInstance().getString(R.string.weekly);
			} 
			else if (value == Repeat.MONTHLY.getValue()) {
				return SRApplication.getInstance().getString(R.string.monthly);
			} 
			else if (value == Repeat.YEARLY.getValue()) {
				return SRApplication.getInstance().getString(R.string.yearly);
			} 
			
			return "";
		}

	
	}

	/**
	 * Stored in FIELD_TRIGGER_LOCATION_ACTION and passed as an int extra on the proximity intent.
	 */
	public enum TransitionType {

		ACTION_INSIDE(0), 
		ACTION_OUTSIDE(1), 
		ACTION_UPON_ENTER(2), 
		ACTION_UPON_EXIT(3);

		private int mValue;

		TransitionType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
		
		public String getName () {
			
			int value = getValue();
			if (value == ACTION_INSIDE.getValue()) {
				return SRApplication.getInstance().getString(R.string.transition_inside);
			}
			else if (value == ACTION_OUTSIDE.getValue()) {
				return SRApplication.getInstance().getString(R.string.transition_outside);
			} 
			else if (value == ACTION_UPON_ENTER.getValue()) {
				return SRApplication.getInstance().getString(R.string.transition_enter);
			} 
			else if (value == ACTION_UPON_EXIT.getValue()) {
				return SRApplication.getInstance().getString(R.string.transition_exit);
			}

			return "TransitionType Value Bug";
		}
		
		/**
		 * Unknown ints fall back to ACTION_INSIDE.
		 */
		public static TransitionType getValueOf (int value) {
			
			if (value == ACTION_INSIDE.getValue()) {
				return ACTION_INSIDE;
			}
			else if (value == ACTION_OUTSIDE.getValue()) {
				return ACTION_OUTSIDE;
			} 
			else if (value == ACTION_UPON_ENTER.getValue()) {
				return ACTION_UPON_ENTER;
			} 
			else if (value == ACTION_UPON_EXIT.getValue()) {
				return ACTION_UPON_EXIT;
			}
			
			return ACTION_INSIDE;
		}
		
		public static String getStringOf (int value) {
			
			if (value == ACTION_INSIDE.getValue()) {
				return SRApplication.getInstance().getString(R.string.transition_inside);
			}
			else if (value == ACTION_OUTSIDE.getValue()) {
				return SRApplication.getInstance().getString(R.string.transition_outside);
			} 
			else if (value == ACTION_UPON_ENTER.getValue()) {
				return SRApplication.getInstance().getString(R.string.transition_enter);
			} 
			else if (value == ACTION_UPON_EXIT.getValue()) {
				return SRApplication.getInstance().getString(R.string.transition_exit);
			}
			
			return "";
		}
		
		/**
		 * Inside and upon-enter share the in icon, outside and upon-exit the out icon; unknown
		 * values get the in icon.
		 */
		public static int getImageResourceOf (int value) {
			
			if (value == ACTION_INSIDE.getValue()) {
				return R.drawable.ic_icon_transition_in;
			}
			else if (value == ACTION_OUTSIDE.getValue()) {
				return R.drawable.ic_icon_transition_out;
			} 
			else if (value == ACTION_UPON_ENTER.getValue()) {
				return R.drawable.ic_icon_transition_in;
			} 
			else if (value == ACTION_UPON_EXIT.getValue()) {
				return R.drawable.ic_icon_transition_out;
			}
			
			return R.drawable.ic_icon_transition_in;
		}

	}

	/**
	 * Stored in FIELD_TRIGGER. Because getInt returns 0 for a missing key, a reminder with no
	 * stored trigger reads as TIMED; NONE (-1) appears only when stored explicitly.
	 */
	public enum Trigger {
		NONE(-1), TIMED(0), LOCATION(1);

		private int mValue;

		Trigger(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	/**
	 * Stored in FIELD_STATUS by value; a missing status reads as 0, which is COMPLETED.
	 */
	public enum Status {
		COMPLETED(0),

		PENDING(1),

		MISSED(2);

		private int mValue;

		Status(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	/**
	 * Parse creates subclass instances through this no-argument constructor, so it runs for every
	 * reminder fetched or built, not only new ones.
	 */
	public ReminderObject () {
		
		Context context = SRApplication.getInstance();
		// The names are filled in once, by the first reminder built.
		synchronized (repeatModeList) {
			if (repeatModeList.isEmpty()) {
				// ArrayList.add with an index inserts at that position, and the values 0 to 4 go
				// in in order, so each position equals its Repeat value.
				repeatModeList.add(Repeat.OFF.getValue(), context.getString(R.string.off));
				repeatModeList.add(Repeat.DAILY.getValue(), context.getString(R.string.daily));
				repeatModeList.add(Repeat.WEEKLY.getValue(), context.getString(R.string.weekly));
				repeatModeList.add(Repeat.MONTHLY.getValue(), context.getString(R.string.monthly));
				repeatModeList.add(Repeat.YEARLY.getValue(), context.getString(R.string.yearly));
			}
		}
		NO_EXPIRATION = -1;
	}

	/**
	 * Replaces the shared slot with a blank reminder, dropping any earlier pending one.
	 */
	public static void initPendingReminder() {

		mPendingReminder = new ReminderObject();
	}

	public static void setPendingReminder(ReminderObject reminderObject) {

		mPendingReminder = reminderObject;
	}

	public static ReminderObject getPendingReminder() {

		return mPendingReminder;
	}

	/**
	 * Empties the slot; getPendingReminder returns null until one is set again.
	 */
	public static void clearCurrentReminder() {
		mPendingReminder = null;
	}

	/**
	 * True when the current user's id is in the recipient list, whoever sent it, so a reminder
	 * sent to oneself counts as both incoming and outgoing.
	 */
	public boolean isIncoming() {
		
		List<String> recipiantsIds = getFieldRecipientsIds();
		if (CollectionUtils.isEmpty(recipiantsIds)) {
			return false;
		}
		
		else if (recipiantsIds.contains(CurrentUser.getInstance().getFacebookId())) {
			return true;
		}
		
		else {
			return false;
		}
	}
	
	/**
	 * Same test as hasSingleRecipient: exactly one recipient id, and false for a missing or empty
	 * list.
	 */
	public boolean is1On1 () {
		
		List<String> recipiantsIds = getFieldRecipientsIds();
		return !CollectionUtils.isEmpty(recipiantsIds) && recipiantsIds.size() == 1;
	}
	
	/**
	 * True when the stored sender id equals the current user's; an unset sender gives false.
	 */
	public boolean isOutgoing () {
		
		String senderId = getFieldSenderId();
		if (TextUtils.isEmpty(senderId)) {
			return false;
		}
		
		else if (senderId.equals(CurrentUser.getInstance().getFacebookId())) {
			return true;
		}
		
		else {
			return false;
		}
	}
	
	public boolean hasSingleRecipient () {
		
		List<String> recipiantsIds = getFieldRecipientsIds();
		return !CollectionUtils.isEmpty(recipiantsIds) && recipiantsIds.size() == 1;
	}
	
	/**
	 * Same check as isOutgoing.
	 */
	public boolean isFromMe () {
		
		String senderId = getFieldSenderId();
		if (TextUtils.isEmpty(senderId)) {
			return false;
		}
		
		else if (senderId.equals(CurrentUser.getInstance().getFacebookId())) {
			return true;
		}
		
		else {
			return false;
		}
	}

	/**
	 * True only when the user sent it and is its sole recipient: sender A with recipients [A]
	 * gives true, recipients [A, B] give false.
	 */
	public boolean isMeToMe () {
		
		List<String> recipiantsIds = getFieldRecipientsIds();
		String senderId = getFieldSenderId();
		if (TextUtils.isEmpty(senderId)) {
			return false;
		}
		
		else if (CollectionUtils.isEmpty(recipiantsIds)) {
			return false;
		}
		
		else if (senderId.equals(CurrentUser.getInstance().getFacebookId()) && recipiantsIds.size() == 1 && recipiantsIds.contains(CurrentUser.getInstance().getFacebookId())) {
			return true;
		}
		
		else {
			return false;
		}
	}
	
	/**
	 * Queries the server class by default; callers add fromLocalDatastore when they want the
	 * pinned copies instead.
	 */
	public static ParseQuery<ReminderObject> getQuery() {

		return ParseQuery.getQuery(TAG);
	}

	/**
	 * Recipients should be set before this. Without a Parse session the callback gets false at
	 * once; otherwise it is called later from sendReminder's async chain.
	 */
	public void sendReminderInBackground(Activity activity, SendReminderCallbacks callback) {

		if (!CurrentUser.isLoggedInToParse()) {
			Toast.makeText(activity, "reminder feailed to send, not logged in", Toast.LENGTH_SHORT).show();
			callback.onReminderSent(false);
		}

		else {
			sendReminder(this, callback);
		}
	}

	/**
	 * Chains three async steps, each started only from the previous one's success callback: local
	 * pin, server save, then the sendpush cloud call. On every path the callback receives exactly
	 * one result.
	 */
	private static void sendReminder(final ReminderObject reminder, final SendReminderCallbacks callback) {

		// The sender is stamped from the signed-in user here, overriding any earlier value, before
		// the first pin.
		reminder.setFieldSender(CurrentUser.getInstance().getFacebookId(), 
				CurrentUser.getInstance().getDisplayName());
		
		//first, pin the reminder in local db
		reminder.pinInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e != null) {
					callback.onReminderSent(false);
					LogUtils.e(TAG, LogUtils.TAG_PIN_REMINDER_TO_LOCAL, e);

				}

				else {
					//if pinning succeeded, save the reminder to parse server
					reminder.saveInBackground(new SaveCallback() {

						@Override
						public void done(ParseException e) {
							if (e != null) {
								LogUtils.e(TAG, LogUtils.TAG_SAVE_REMINDER_TO_CLOUD, e);
								// A reminder the server didn't accept is unpinned so local queries
								// don't list it.
								reminder.unpinInBackground();
								callback.onReminderSent(false);
							}

							else {

								//if saving to server succeeded, send push notification
								final boolean iAmInRecipients;
								// A copy, so removing the user's own id and prefixing the rest
								// leaves the reminder's stored list untouched.
								ArrayList<String> recipients = new ArrayList<>(reminder.getFieldRecipientsIds());
								String myId = CurrentUser.getInstance().getFacebookId();
								// The user's own id needs no push; it is removed and remembered so
								// the reminder is armed locally instead.
								if (iAmInRecipients = recipients.contains(myId)) {
									recipients.remove(myId);
								}

								if (recipients.size() > 0) {
									// Turns ids into channel names, e.g. [123, 456] becomes
									// [id123, id456].
									for (int i=0; i < recipients.size(); i++) {
										recipients.set(i, PREFIX_ID + recipients.get(i));
									}
									HashMap<String, Object> params = new HashMap<>();
									params.put("channels", recipients);


									// Push payload: the object id, which the server assigns on the
									// save that just succeeded, plus sender, trigger and the
									// shortened message.
									Map<String, Object> data = new HashMap<>();
									data.put(FIELD_ID, reminder.getFieldId());
									data.put(FIELD_SENDER_ID, reminder.getFieldSenderId());
									data.put(FIELD_SENDER_NAME, reminder.getFieldSenderName());
									data.put(FIELD_TRIGGER, reminder.getFieldTrigger());
									data.put(FIELD_SUMMARY, getSummary(reminder));

									params.put("data", data);
									FirebaseFunctions.getInstance()
											.getHttpsCallable("myCoolFunction")
											.call(null)
											.addOnFailureListener(new OnFailureListener() {
												@Override
												public void onFailure(@NonNull Exception e) {

												}
											})
											.addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
												@Override
												public void onSuccess(HttpsCallableResult taskResult) {
												}
											});

									// A failure here reports false to the caller although the
									// reminder is already saved on the server.
									ParseCloud.callFunctionInBackground("sendpush", params, new FunctionCallback<Object>() {

										@Override
										public void done(Object object, ParseException e) {
											if (e != null) {
												callback.onReminderSent(false);
											}

											else {
												// Forced activation, so the ignore list can't keep
												// the sender's own copy from being armed.
												if (iAmInRecipients)
													activateReminder(reminder, false, true);
												callback.onReminderSent(true);
												NotifyUtils.notifyUIOnNewReminder(reminder.getObjectId(), SRApplication.getInstance());
											}
										}
									});
								}
								else {
									// No other recipients means nothing to push, so success is
									// reported right after the save.
									if (iAmInRecipients)
										activateReminder(reminder, false, true);
									callback.onReminderSent(true);
									NotifyUtils.notifyUIOnNewReminder(reminder.getObjectId(), SRApplication.getInstance());
								}
							}	
						}
					});
				}
			}
		});
	}

	/**
	 * Keeps the message's first 99 characters: substring throws for shorter text, which is then
	 * kept whole, and a null or empty message gives an empty string. A 150-character message
	 * yields 99 characters; a 40-character one stays at 40.
	 */
	private static String getSummary (ReminderObject reminder) {
		
		String summary = reminder.getFieldMessage();
		if (TextUtils.isEmpty(summary)) {
			summary = "";
		}
		
		else {
			try{
				summary = summary.substring(0, 99);
			} catch(IndexOutOfBoundsException e) {
				// shorter messages are kept whole
			}
		}
		
		return summary;
	}

	/**
	 * Reads the local datastore only, excluding reminders whose deleted list contains the current
	 * user. On failure the callback gets an empty list with the exception; on success the
	 * exception is null.
	 */
	public static void getAllReminders(final FindRemindersCallback callback) {

		LogUtils.d(TAG, null, "getAllReminders()");
		ParseQuery<ReminderObject> query = getQuery();
		query.fromLocalDatastore();
		query.whereNotEqualTo(FIELD_DELETED_USERS_LIST, CurrentUser.getInstance().getFacebookId());
		query.findInBackground(new FindCallback<ReminderObject>() {

			@Override
			public void done(List<ReminderObject> objects, ParseException e) {
				if (e != null) {
					LogUtils.e(TAG, LogUtils.TAG_PIN_REMINDER_TO_LOCAL, e);
					callback.done(CollectionUtils.<ReminderObject>getEmptyList(), e);
				}
				else {
					callback.done(objects, e);
				}

			}
		});
	}
	
	/**
	 * Two local queries: reminders activated for the user, then the rest ordered by oldest update
	 * first. Any reminder returned by both is dropped from the activated part, so the merged list
	 * holds activated ones first, then the others, each once.
	 */
	public static void OLD______getAllReminders(final FindRemindersCallback callback) {

		LogUtils.d(TAG, null, "getAllReminders()");
		ParseQuery<ReminderObject> query = getQuery();
		query.fromLocalDatastore();
		query.whereEqualTo(FIELD_ACTIVATED_USERS_LIST, CurrentUser.getInstance().getFacebookId());
		query.findInBackground(new FindCallback<ReminderObject>() {

			@Override
			public void done(final List<ReminderObject> activatedResults, ParseException e) {
				if (e != null) {
					LogUtils.e(TAG, LogUtils.TAG_PIN_REMINDER_TO_LOCAL, e);
					callback.done(CollectionUtils.<ReminderObject>getEmptyList(), e);
				}
				else {

					ParseQuery<ReminderObject> unactivatedQuery = ReminderObject.getQuery();
					unactivatedQuery.fromLocalDatastore();
					unactivatedQuery.whereNotEqualTo(FIELD_ACTIVATED_USERS_LIST, CurrentUser.getInstance().getFacebookId());
					unactivatedQuery.addAscendingOrder(FIELD_UPDATED_AT);
					unactivatedQuery.findInBackground(new FindCallback<ReminderObject>() {
						@Override
						public void done(List<ReminderObject> list, ParseException e) {
							if (e != null) {
								LogUtils.e(TAG, LogUtils.TAG_PIN_REMINDER_TO_LOCAL, e);
								callback.done(CollectionUtils.<ReminderObject>getEmptyList(), e);
							}
							else {

								List<ReminderObject> objectToRemove = new ArrayList<ReminderObject>();
								for (ReminderObject reminder: activatedResults) {
									if (list.contains(reminder)) {
										objectToRemove.add(reminder);
									}
								}
								if (!CollectionUtils.isEmpty(objectToRemove)) {
									activatedResults.removeAll(objectToRemove);
								}
								List<ReminderObject> finalList = new ArrayList<ReminderObject>();
								finalList.addAll(activatedResults);
								finalList.addAll(list);
								callback.done(finalList, e);

							}
						}
					});
				}

			}
		});
	}

	/***
	 * Fetches the reminders of the current user from the server, re-arms the activated ones
	 * and pins them locally. Blocking, so call it off the main thread.
	 */
	public static boolean syncAllReminders(SyncService service) {

		// The query is static, so its skip offset survives the recursive calls below. It is built
		// once per sync run and reset to null when the run finishes or fails, so the next run
		// starts from the first page, for the user signed in then.
		if (query == null) {
			// The user's id is read once per run, when the query is built; later pages reuse it.
			String userId = CurrentUser.getInstance().getFacebookId();
			ParseQuery<ReminderObject> sentReminderQuery = ReminderObject.getQuery();
			sentReminderQuery.whereEqualTo(FIELD_SENDER_ID, userId);

			ParseQuery<ReminderObject> receivedReminderQuery = ReminderObject.getQuery();
			receivedReminderQuery.whereEqualTo(FIELD_RECIPIENTS_IDS, userId);

			List<ParseQuery<ReminderObject>> queries = new ArrayList<>();
			// The or-query matches reminders the user received as well as those the user sent.
			queries.add(receivedReminderQuery);
			queries.add(sentReminderQuery);

			query = ParseQuery.or(queries);
			query.whereNotEqualTo(FIELD_DELETED_USERS_LIST, userId);
			// Newest first with 1000 rows per page, so each recursive call reads the next 1000
			// older reminders.
			query.addDescendingOrder(FIELD_CREATED_AT);
			query.setLimit(1000);

		}

		try {
			// Synchronous network call; a failure resets the paging query so the next run starts
			// from the first page.
			serverList = query.find();
		} catch (ParseException e) {
			LogUtils.e(TAG, LogUtils.TAG_FETCH_REMINDERS, e);
			query = null;
			return false;
		}

		if (!CollectionUtils.isEmpty(serverList)) {
			for (ReminderObject reminder : serverList) {

				// Only reminders this user had activated are touched; an expired one has its
				// activated flag cleared instead of being armed.
				if (reminder.isReminderActivated()) {

					if (!reminder.hasExpired()) {
						// Registers the device-side alarms or proximity alerts, which the fetched
						// server copy doesn't carry.
						reminder.activateTrigger(false);
					}	
					else {
						reminder.setIsActivatedAbstractField(false);
						try {
							reminder.pin();
						} catch (ParseException e) {
							LogUtils.e(TAG, LogUtils.TAG_SAVE_REMINDER_TO_LOCAL_DB, e);
						}
						reminder.saveEventually();
					}
				}
			}

			try {
				// Pins the whole page, including the reminders changed above, so local queries
				// reflect the server's state.
				pinAll(serverList);

			} catch (ParseException e) {
				LogUtils.e(TAG, LogUtils.TAG_SAVE_REMINDER_TO_LOCAL_DB, e);
				query = null;
				return false;
			}

		} 

		// a full page means there may be more, fetch the next one
		if (serverList.size() == query.getLimit()) {
			// The skip grows by one page per call: 0, 1000, 2000 and so on.
			query.setSkip(query.getSkip() + query.getLimit());
			return syncAllReminders(service);

		} else {
			//done
			query = null;
			return true;
		}

	}

	/**
	 * Newest 50 reminders whose sender id contains the given text as a substring. With
	 * CACHE_THEN_NETWORK the callback can run twice, first with cached results and then with
	 * network results.
	 */
	public static void getRemindersBySenderConstraint(String query, FindCallback<ReminderObject> findCallback) {

		ParseQuery<ReminderObject> notificationsQuery = getQuery();
		notificationsQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
		notificationsQuery.setLimit(50);
		notificationsQuery.addDescendingOrder(FIELD_CREATED_AT);
		notificationsQuery.whereContains(FIELD_SENDER_ID, query);
		notificationsQuery.findInBackground(findCallback);

	}

	/**
	 * Fetches one reminder from the server and pins it; returns null when the fetch or the pin
	 * fails, so a null result doesn't tell which step failed.
	 */
	public static ReminderObject getReminderById(String id, NewRemindersIntentService service) {

		ParseQuery<ReminderObject> query = getQuery();
		ReminderObject reminder = null;
		try {
			reminder = query.get(id);
		} catch (ParseException e) {
			LogUtils.e(TAG, LogUtils.TAG_FETCH_REMINDER, e);
		}

		if (reminder != null) {
			try {
				reminder.pin();
			} catch (ParseException e) {
				return null;
			}
		}

		return reminder;
	}

	/**
	 * Cancelling the previous task leaves only the newest request's callback to run, since a
	 * cancelled AsyncTask skips onPostExecute.
	 */
	private static void isReminderActiveInLocalDb(String reminderId, IsActiveCallbacks callback) {

		if (isReminderActiveInLocalDbAsync != null && !isReminderActiveInLocalDbAsync.isCancelled()) {
			isReminderActiveInLocalDbAsync.cancel(true);
		}
		isReminderActiveInLocalDbAsync = new IsReminderActiveInLocalDbAsync(reminderId, callback);
		isReminderActiveInLocalDbAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Null until the reminder has been saved to the server; every request code below is derived
	 * from it.
	 */
	public String getFieldId() {

		return getObjectId();
	}

	public void setFieldSenderId(String senderId) {

		put(FIELD_SENDER_ID, senderId);
	}

	public String getFieldSenderId() {

		return getString(FIELD_SENDER_ID);
	}

	public String getFieldSenderImageUri() {
		return FacebookUtils.getImageUrl(getFieldSenderId());
	}

	/**
	 * Profile image of the first recipient, or the path of the bundled default profile image when
	 * there are none.
	 */
	public String getFieldRecipientImageUri() {
		ArrayList<String> ids = (ArrayList<String>) getFieldRecipientsIds();
		if (!CollectionUtils.isEmpty(ids)) {
			return FacebookUtils.getImageUrl(ids.get(0));
		}
		else {
			return Uri.parse("android.resource://" + SRApplication.getInstance().getPackageName() + "/" + R.drawable.profile_image).getPath();
		}
	}

	public static String getImageUri(String id) {
		return FacebookUtils.getImageUrl(id);
	}

	public void setFieldSenderName(String senderName) {

		put(FIELD_SENDER_NAME, senderName);
	}

	/**
	 * Private: only the two send paths stamp the sender, both with the signed-in user's id and
	 * name.
	 */
	private void setFieldSender(String senderId, String senderName) {

		setFieldSenderName(senderName);
		setFieldSenderId(senderId);
	}

	/**
	 * Falls back to the literal Unknown when the name is unset or empty.
	 */
	public String getFieldSenderName() {

		String name = getString(FIELD_SENDER_NAME);
		if (TextUtils.isEmpty(name)) {
			return "Unknown";
		}

		return name;
	}



	/**
	 * Appends to both parallel lists together so index i of ids and names belongs to the same
	 * friend; duplicates aren't checked.
	 */
	public void addToFieldRecipients(FriendObject friend) {

		add(FIELD_RECIPIENTS_IDS, friend.getId());
		add(FIELD_RECIPIENTS_NAMES, friend.getName());
	}

	public void removeFromFieldRecipients(FriendObject friend) {

		List<String> ids = getFieldRecipientsIds();
		List<String> names = getFieldRecipientsNames();
		// Two recipients may share a name, so the name at the id's index is the one removed.
		int index = ids.indexOf(friend.getId());
		ids.remove(friend.getId());
		// Skipped when the id wasn't present, so both lists are written back unchanged.
		if (index >= 0)
			names.remove(index);

		// Written back with put so the edited lists count as changed for the next save.
		setFieldRecipientsIds(ids);
		setFieldRecipientsNames(names);
	}

	public void clearFieldRecipients() {

		remove(FIELD_RECIPIENTS_IDS);
		remove(FIELD_RECIPIENTS_NAMES);

	}

	/**
	 * Rebuilds FriendObjects by index from the two parallel lists, which relies on the names list
	 * being at least as long as the ids list.
	 */
	public ArrayList<FriendObject> getFieldRecipients() {

		ArrayList<FriendObject> recipients = new ArrayList<>();
		List<String> ids = getList(FIELD_RECIPIENTS_IDS);
		List<String> names = getList(FIELD_RECIPIENTS_NAMES);
		
		if (CollectionUtils.isEmpty(ids)) {
			return recipients;
		}
		else {

			for (int i = 0; i < ids.size(); i++) {
				recipients.add(new FriendObject(ids.get(i), names.get(i)));
			}
		}
		return recipients;
	}

	/**
	 * Returns the localized unknown label when no names are stored.
	 */
	public String getFirstRecipientName () {
		List<String> names = getList(FIELD_RECIPIENTS_NAMES);
		if (!CollectionUtils.isEmpty(names)) {
			return names.get(0);
		}
		else {
			return SRApplication.getInstance().getString(R.string.unknown_str);
		}
	}

	public List<String> getFieldRecipientsIds() {

		return getList(FIELD_RECIPIENTS_IDS);
	}

	private void setFieldRecipientsIds(List<String> ids) {

		put(FIELD_RECIPIENTS_IDS, ids);
	}

	private List<String> getFieldRecipientsNames() {
		return getList(FIELD_RECIPIENTS_NAMES);
	}

	private void setFieldRecipientsNames(List<String> names) {
		put(FIELD_RECIPIENTS_NAMES, names);
	}

	/**
	 * Reads 0, COMPLETED, when the column is unset, as getInt returns 0 for a missing key.
	 */
	public int getFieldStatus() {

		return getInt(FIELD_STATUS);
	}

	public void setFieldStatus(Status status) {

		put(FIELD_STATUS, status.getValue());
	}

	/**
	 * Never null: an unset or empty summary comes back as an empty string.
	 */
	public String getFieldSummary() {

		String summary = getString(FIELD_SUMMARY);
		return TextUtils.isEmpty(summary)? "": summary;
	}

	public void setFieldSummary(String summary) {

		put(FIELD_SUMMARY, summary);
	}

	public String getFieldMessage() {

		return getString(FIELD_MESSAGE);
	}

	public void setFieldMessage(String message) {

		put(FIELD_MESSAGE, message);
	}

	/**
	 * Parallel lists like the recipients: display name and number are appended together.
	 */
	public void addToFieldContacts(ContactObject contact) {

		add(FIELD_CONTACTS_NAMES, contact.getDisplayName());
		add(FIELD_CONTACTS_NUMBERS, contact.getPhoneNumber());
	}

	/**
	 * Removes by value from each list separately: the first equal number and the first equal name.
	 */
	public void removeFromFieldContacts(ContactObject contact) {

		List<String> numbers = getFieldContactsNumbers();
		List<String> names = getFieldContactsNames();
		numbers.remove(contact.getPhoneNumber());
		names.remove(contact.getDisplayName());

		setFieldContactsNumbers(numbers);
		setFieldContactsNames(names);
	}

	private void setFieldContactsNames(List<String> names) {
		put(FIELD_CONTACTS_NAMES, names);

	}

	private void setFieldContactsNumbers(List<String> numbers) {
		put(FIELD_CONTACTS_NUMBERS, numbers);

	}

	private List<String> getFieldContactsNames() {
		return getList(FIELD_CONTACTS_NAMES);
	}

	private List<String> getFieldContactsNumbers() {
		return getList(FIELD_CONTACTS_NUMBERS);
	}

	public void clearFieldlContacts() {

		remove(FIELD_CONTACTS_NAMES);
		remove(FIELD_CONTACTS_NUMBERS);
	}

	/**
	 * Pairs names and numbers by index; returns null, not an empty list, when either list is
	 * missing or empty.
	 */
	public List<ContactObject> getFieldContacts() {

		List<String> names = getList(FIELD_CONTACTS_NAMES);
		List<String> numbers = getList(FIELD_CONTACTS_NUMBERS);

		List<ContactObject> result;
		if (!CollectionUtils.isEmpty(names) && !CollectionUtils.isEmpty(numbers)) {

			result = new ArrayList<ContactObject>();
			for (int i = 0; i < names.size(); i++) {
				result.add(new ContactObject(names.get(i), numbers.get(i)));
			}
		}
		else {
			result = null;
		}

		return result;
	}

	/**
	 * Parse addAll appends every item, including ones already present.
	 */
	public void addToFieldList(Collection<String> items) {

		addAll(FIELD_LIST, items);
	}

	public void removeFromFieldList(Collection<String> items) {

		List<String> list = getFieldList();
		list.removeAll(items);
		setFieldList(list);
	}

	public void clearFieldlList() {

		remove(FIELD_LIST);
	}

	private void setFieldList(Collection<String> items) {

		put(FIELD_LIST, items);

	}

	/**
	 * Never null: a missing list reads as CollectionUtils' empty list.
	 */
	public List<String> getFieldList() {

		List<String> list = getList(FIELD_LIST);
		return list == null? CollectionUtils.<String>getEmptyList(): list;
	}

	/**
	 * Compared against Trigger values; a missing key reads as 0, which is TIMED.
	 */
	public int getFieldTrigger() {

		return getInt(FIELD_TRIGGER);
	}

	public void setFieldTrigger(Trigger trigger) {

		put(FIELD_TRIGGER, trigger.getValue());
	}

	/**
	 * Converts the stored geo point to a map LatLng; null when no location is stored.
	 */
	public LatLng getFieldTriggerLocation() {

		ParseGeoPoint point = getParseGeoPoint(FIELD_TRIGGER_LOCATION);
		return point == null ? null : new LatLng(point.getLatitude(), point.getLongitude());
	}

	/**
	 * The location must be non-null; its latitude and longitude are copied into a new geo point.
	 */
	public void setFieldTriggerLocation(LatLng location) {

		ParseGeoPoint point = new ParseGeoPoint();
		point.setLatitude(location.latitude);
		point.setLongitude(location.longitude);
		put(FIELD_TRIGGER_LOCATION, point);
	}

	public void setFieldTriggerLocationTransition(int action) {

		put(FIELD_TRIGGER_LOCATION_ACTION, action);
	}

	/**
	 * Raw TransitionType value; 0, ACTION_INSIDE, when unset.
	 */
	public int getFieldTriggerLocationTransition() {

		return getInt(FIELD_TRIGGER_LOCATION_ACTION);
	}

	/**
	 * Radius in meters as passed to addProximityAlert; 0 when unset.
	 */
	public int getFieldRadius() {

		return getInt(FIELD_RADIUS);
	}

	public void setFieldRadius(int radiusMeters) {

		put(FIELD_RADIUS, radiusMeters);
	}

	public Date getFieldTriggerTime() {

		return getDate(FIELD_TRIGGER_TIME);
	}

	/**
	 * Needs a trigger time already stored; keeps its day and replaces the time of day, so a stored
	 * 09:37:12 with hour 14 and minute 5 becomes 14:05:00 on the same day.
	 */
	public void setFieldTriggerTimeHours(int hour, int minute) {

		Date date = getDate(FIELD_TRIGGER_TIME);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		put(FIELD_TRIGGER_TIME, calendar.getTime());
	}

	/**
	 * Keeps the stored time of day and moves it to the given day; month is Calendar's zero-based
	 * value, 0 for January.
	 */
	public void setFieldTriggerDate(int year, int month, int day) {

		Date date = getDate(FIELD_TRIGGER_TIME);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		put(FIELD_TRIGGER_TIME, calendar.getTime());
	}

	/**
	 * Also alters the caller's Calendar, zeroing its seconds and milliseconds before its time is
	 * stored.
	 */
	public void setFieldTriggerTime(Calendar date) {

		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		put(FIELD_TRIGGER_TIME, date.getTime());
	}

	public int getFieldRepeat() {

		return getInt(FIELD_REPEAT);
	}

	public void setFieldRepeat(Repeat repeat) {

		put(FIELD_REPEAT, repeat.getValue());

	}

	/**
	 * Raw int form; unlike the enum overload it stores any value, which Repeat.getValueOf would
	 * later read as OFF if out of range.
	 */
	public void setFieldRepeat(int repeat) {

		put(FIELD_REPEAT, repeat);

	}


	/**
	 * activateTrigger compares these values with Calendar.DAY_OF_WEEK, which runs from 1 for
	 * Sunday to 7 for Saturday, and sorts this list in place.
	 */
	public List<Integer> getFieldRepeatWeekDays() {

		return getList(FIELD_REPEAT_DAYS);
	}

	public void setFieldRepeatWeekDays(List<Integer> days) {

		put(FIELD_REPEAT_DAYS, days);
	}

	/**
	 * clearFieldExpirationDate stores JSONObject.NULL; this returns null for that marker and for
	 * an unset column.
	 */
	public Date getFieldExpirationDate() {
		
		Date date = getDate(FIELD_EXPIRATION_DATE);
		return date == JSONObject.NULL ? null : date;
	}

	/**
	 * Stores the date truncated to the start of its day, so 17:45 becomes 00:00 that day and the
	 * reminder expires as that day begins.
	 */
	public void setFieldExpirationDate(Date date) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
		put(FIELD_EXPIRATION_DATE, calendar.getTime());
	}

	/**
	 * Stores the day from date, then applies the hour and minute from time through
	 * setFieldExpirationDateTime.
	 */
	public void setFieldExpirationDate(Calendar date, Calendar time) {
		
		put(FIELD_EXPIRATION_DATE, date.getTime());
		setFieldExpirationDateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
	}

	/**
	 * Takes its base day from getExpirationDate, so the trigger type and repeat mode decide which
	 * stored date it edits; the base must be non-null. Sets hour and minute and zeroes the
	 * seconds.
	 */
	public void setFieldExpirationDateTime(int hour, int minute) {

		Date expirationDate = getExpirationDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(expirationDate.getTime());
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		put(FIELD_EXPIRATION_DATE, calendar.getTime());
	}

	/**
	 * Needs an expiry date already stored; keeps its time of day. Month is zero-based as in
	 * Calendar.
	 */
	public void setFieldExpirationDateDate(int year, int month, int day) {

		Date date = getFieldExpirationDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		put(FIELD_EXPIRATION_DATE, calendar.getTime());
	}

	/**
	 * hasExpired, activateTrigger and deactivateTrigger all go through this, so a one-time timed
	 * reminder expires at its trigger time; null means no expiry.
	 */
	private Date getExpirationDate () {

		int trigger = getFieldTrigger();
		int repeat =  getFieldRepeat();

		//ignore exp date, for timed reminders only with no repeat mode (i.e occur once)
		if (trigger == Trigger.TIMED.getValue() && repeat == Repeat.OFF.getValue()) {
			return getFieldTriggerTime();
		}
		else {
			return getFieldExpirationDate();
		}
	}
	
	/**
	 * Needs a start date already stored; keeps its day, sets hour and minute and zeroes the
	 * seconds.
	 */
	public void setFieldStartDateTime(int hour, int minute) {

		Date date = getStartDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		put(FIELD_START_DATE, calendar.getTime());
	}

	public void setFieldStartDateDate(int year, int month, int day) {

		Date date = getStartDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		put(FIELD_START_DATE, calendar.getTime());
	}

	/**
	 * Stores the day from date, then the hour and minute from time.
	 */
	public void setFieldStartDate(Calendar date, Calendar time) {
		put(FIELD_START_DATE, date.getTime());
		setFieldStartDateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
	}

	public Date getFieldStartDate() {

		return getDate(FIELD_START_DATE);
	}

	/**
	 * Stores JSONObject.NULL rather than removing the key; getStartDate then reads null and
	 * activateTrigger registers a location reminder's proximity alert straight away.
	 */
	public void clearFieldStartDate () {
		put(FIELD_START_DATE, JSONObject.NULL);
	}

	private Date getStartDate() {
		
		Date date = getFieldStartDate();
		return date == JSONObject.NULL ? null : date;
		
	}

	/**
	 * Same marker as clearFieldStartDate; afterwards getExpirationDate yields null except for a
	 * one-time timed reminder, which uses its trigger time.
	 */
	public void clearFieldExpirationDate () {
		put(FIELD_EXPIRATION_DATE, JSONObject.NULL);
	}

	/**
	 * Appends without a uniqueness check; getAllReminders and the sync query skip any reminder
	 * whose deleted list contains the user.
	 */
	private void addMeToDeletedList () {
		add(FIELD_DELETED_USERS_LIST, CurrentUser.getInstance().getFacebookId());
	}
	
	/**
	 * Never null: a missing list reads as an empty one.
	 */
	private List<String> getActivatedList() {
		List<String> list = getList(FIELD_ACTIVATED_USERS_LIST);
		return list == null? CollectionUtils.<String>getEmptyList(): list;
	}
	
	/**
	 * Adds or removes only the current user's id in the shared activated list; addUnique keeps a
	 * single copy and removeAll drops every copy, while other users' entries stay.
	 */
	public void setIsActivatedAbstractField(boolean isActivated) {
		saveEventually();
		
		String meId = CurrentUser.getInstance().getFacebookId();
		if (isActivated) {
			addUnique(FIELD_ACTIVATED_USERS_LIST, meId);
		}
		else {
			List<String> toRemove = new ArrayList<String>(1);
			toRemove.add(meId);
			removeAll(FIELD_ACTIVATED_USERS_LIST, toRemove);
		}
		
	}
	
	/**
	 * Order: cancel alarms, clear the flag, pin, then queue the server save. Returns false only
	 * when the pin fails, and then no save is queued.
	 */
	private static boolean deactivateReminder (ReminderObject reminder) {
		reminder.deactivateTrigger();
		reminder.setIsActivatedAbstractField(false);
		try {
			reminder.pin();
		} catch (ParseException e) {
			LogUtils.e(TAG, LogUtils.TAG_PIN_REMINDER_TO_LOCAL, e);
			return false;
		}

		reminder.saveEventually();
		return true;
	}
	
	/**
	 * Runs on the thread pool; the callback is called on the main thread with deactivateReminder's
	 * result.
	 */
	public void deactivateReminder(ActivationCallbacks callback) {
		new deactivateReminderAsync(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}
	
	public static void deleteReminders (ArrayList<ReminderObject> reminders, ActivationCallbacks callback) {
		new deleteRemindersAsync(callback, reminders).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	/**
	 * Wraps this reminder in a one-item list for the same task deleteReminders uses.
	 */
	public void deleteReminder (ActivationCallbacks callback) {
		
		ArrayList<ReminderObject> list = new ArrayList<ReminderObject>();
		list.add(this);
		new deleteRemindersAsync(callback, list).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * activate the reminder trigger
	 * 
	 * @param reminder
	 * @param snooze
	 * @param forceActivate activate even if the reminder is in the ignore list
	 * @return whether the trigger was activated
	 */
	public static boolean activateReminder(ReminderObject reminder, boolean snooze, boolean forceActivate) {
		
		// A reminder on the ignore list is left as it is, neither armed nor pinned, unless forced.
		if (IgnoreListObject.isInIgnoreList(reminder) && !forceActivate) {
			return  false;
		}

		// The flag follows the arming result, so an expired location reminder has the user's id
		// removed from its activated list.
		boolean activated = reminder.activateTrigger(snooze);
		reminder.setIsActivatedAbstractField(activated);
		
		try {
			// A pin failure returns false even if the trigger was armed, and skips the server
			// save.
			reminder.pin();
		} catch (ParseException e) {
			LogUtils.e(TAG, "failed to pin mReminder", e);
			return  false;
		}
		
		reminder.saveEventually();
		return activated;
		
	}
	
	public void activateReminderAsync(ActivationCallbacks callback, boolean isSnooze) {
		new activateReminderAsync(callback, isSnooze).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}

	/**
	 * Expired when the date from getExpirationDate lies before now; no date means never. A
	 * one-time timed reminder whose trigger passed a minute ago counts as expired.
	 */
	public boolean hasExpired() {

		Date date = getExpirationDate();
		if (date == null) {
			return false;
		}
		else {
			return date.before(Calendar.getInstance().getTime());
		}
	}

	/**
	 * Per user: true only when the current user's id is in the activated list.
	 */
	public boolean isReminderActivated() {
		return getActivatedList().contains(CurrentUser.getInstance().getFacebookId());
	}

	/**
	 * Registers this reminder with the system for its trigger type and then arms an expiry alarm.
	 * Returns false for an expired location reminder or an unknown trigger, true otherwise.
	 * Request codes are: base for the trigger, base-1 for expiry, base-2 for a location start
	 * date, base+1 to base+7 for weekly days. FLAG_CANCEL_CURRENT replaces any earlier
	 * PendingIntent with the same code and target, so arming again replaces the earlier alarm
	 * instead of adding one.
	 */
	private boolean activateTrigger(boolean snooze) {

		Context context = SRApplication.getInstance();
		int trigger = getFieldTrigger();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		int requestCode = getFieldRequestCode();

		if (trigger == Trigger.LOCATION.getValue()) {

			Date startDate = getStartDate();
			Date endDate = getExpirationDate();
			Date now = Calendar.getInstance().getTime();
			
			//cancel location reminders that already passed their expiration date
			if (endDate != null && endDate.before(now)) {
				LogUtils.d(TAG, null, "received expired location reminder \n" + "expiration date = " + DateUtils.getDateStringFromDate(endDate) + " " + DateUtils.getTimeFromDate24(endDate));
				return false;
			}
			else {

				//if location reminder has start date and startDate not yet passed, register it
				if (startDate != null && startDate.after(now)) {
				
					// The start-date alarm goes to AlarmBroadcastReceiver with the start flag set;
					// no proximity alert is added in this branch.
					Intent resetIntent = new Intent(context, AlarmBroadcastReceiver.class);
					resetIntent.putExtra(FIELD_ID, getFieldId());
					resetIntent.putExtra(ABSTRACT_FIELD_START_DATE, true);

					PendingIntent intent = PendingIntent.getBroadcast(context, requestCode-2, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					alarmManager.set(AlarmManager.RTC_WAKEUP, startDate.getTime(), intent);
					
					LogUtils.d(TAG, null, "registering location startDate = " + DateUtils.getDateStringFromDate(startDate) + " " + DateUtils.getTimeFromDate24(startDate));

				}
				//else, start date is null or already passed, so normal registeration
				else {
					LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

					LatLng lc = getFieldTriggerLocation();
					int radius = getFieldRadius();
					int action = getFieldTriggerLocationTransition();


					// An implicit broadcast by action, carrying the id, trigger, transition,
					// snooze flag and registration time in milliseconds.
					Intent intent = new Intent(PROX_ALERT_INTENT);
					intent.putExtra(FIELD_ID, getFieldId());
					intent.putExtra(FIELD_TRIGGER, getFieldTrigger());
					intent.putExtra(FIELD_TRIGGER_LOCATION_ACTION, action);
					intent.putExtra(ABSTRACT_FIELD_IS_SNOOZED, snooze);
					intent.putExtra(ABSTRACT_FIELD_TRIGGER_REGISTRATION_TIME, Calendar.getInstance().getTimeInMillis());


					PendingIntent pendingintent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					LogUtils.d(TAG, null, "activating location mReminder: \n requestCode=" + requestCode + "\n title=" + getFieldSummary() + "\n Id = " + getObjectId() + " \n Position = " + lc.toString() + " \n action = " + TransitionType.getStringOf(action) +  " \n radius=" + radius + "Meters");
					// The proximity alert is added with no expiry (NO_EXPIRATION). It stays until
					// deactivateTrigger removes it, and consumeReminderAsync calls that once a
					// location reminder fires.
					if (ContextCompat.checkSelfPermission(SRApplication.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED){
						Log.d(TAG, "Cannot register Location Reminder, location permission is off.");
					} else
					locationManager.addProximityAlert(lc.latitude, lc.longitude, radius, NO_EXPIRATION, pendingintent);
				}
			}
		}

		else if (trigger == Trigger.TIMED.getValue()) {

			// Needs a stored trigger time; it seeds alarmDate, which each repeat branch may move
			// forward.
			Date time = getFieldTriggerTime();
			Calendar alarmDate = Calendar.getInstance();
			alarmDate.setTimeInMillis(time.getTime());
			int repeat = getFieldRepeat();

			// One alarm at the exact trigger time; AlarmManager delivers an alarm set in the past
			// right away.
			if (repeat == Repeat.OFF.getValue()) {

				Intent resetIntent = new Intent(context, AlarmBroadcastReceiver.class);
				resetIntent.putExtra(FIELD_ID, getFieldId());
				resetIntent.putExtra(FIELD_TRIGGER, getFieldTrigger());
				PendingIntent intent = PendingIntent.getBroadcast(context, requestCode, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDate.getTimeInMillis(), intent);

				LogUtils.d(TAG, null, "activating timed mReminder: \n Id = " + getObjectId() + " \n title=" + getFieldSummary() + "\n repeat=" + Repeat.getStringOf(repeat) + "\n requestCode=" + requestCode + "\n alarmDate = " + DateUtils.getDateStringFromDate(alarmDate.getTime()) + " " + DateUtils.getTimeFromDate24(alarmDate.getTime()));
			}

			else if (repeat == Repeat.DAILY.getValue()) {

				// Today's date at the trigger's time of day. A trigger on an earlier day or today
				// takes this slot, or the next day's once this one has passed. A trigger on a later
				// day keeps its own date.
				Calendar todayAlarmDate = Calendar.getInstance();
				todayAlarmDate.set(Calendar.HOUR_OF_DAY, alarmDate.get(Calendar.HOUR_OF_DAY));
				todayAlarmDate.set(Calendar.MINUTE, alarmDate.get(Calendar.MINUTE));
				todayAlarmDate.set(Calendar.SECOND, alarmDate.get(Calendar.SECOND));
				todayAlarmDate.set(Calendar.MILLISECOND, alarmDate.get(Calendar.MILLISECOND));


				// Example at 10:00 for a trigger set at 08:00 three days ago: today's 08:00 has
				// passed and the trigger is earlier, so the alarm moves to tomorrow 08:00. A
				// trigger from three days ago at 14:00 moves to today 14:00; a trigger today at
				// 14:00 equals today's slot, which hasn't passed, so it stays.
				boolean nextDay = todayAlarmDate.before(Calendar.getInstance());
				if (alarmDate.before(todayAlarmDate) || (todayAlarmDate.equals(alarmDate) && nextDay)) {

					if (nextDay)
						todayAlarmDate.add(Calendar.DAY_OF_YEAR, 1);
					alarmDate = todayAlarmDate;
				}

				Intent resetIntent = new Intent(context, AlarmBroadcastReceiver.class);
				resetIntent.putExtra(FIELD_ID, getFieldId());
				resetIntent.putExtra(FIELD_TRIGGER, getFieldTrigger());
				PendingIntent intent = PendingIntent.getBroadcast(context, requestCode, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				// Repeats every 24 hours from the chosen first time under the base request code.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmDate.getTimeInMillis(), AlarmManager.INTERVAL_DAY, intent);

				LogUtils.d(TAG, null, "activating timed mReminder: \n Id = " + getObjectId() + " \n title=" + getFieldSummary() + "\n repeat=" + Repeat.getStringOf(repeat) + "\n requestCode=" + requestCode + "\n alarmDate = " + DateUtils.getDateStringFromDate(alarmDate.getTime()) + " " + DateUtils.getTimeFromDate24(alarmDate.getTime()));
			}

			else if (repeat == Repeat.WEEKLY.getValue()) {

				// repeat for each day in repeat_days list
				Calendar now = Calendar.getInstance();
				Calendar nextDay = Calendar.getInstance();

				//initially, if trigger time has not yet passed, use trigger date, else, create a new date using time fields from trigger date
				if (alarmDate.after(now)) {
					nextDay = (Calendar) alarmDate.clone();
				}
				else {
					nextDay.set(Calendar.HOUR_OF_DAY, alarmDate.get(Calendar.HOUR_OF_DAY));
					nextDay.set(Calendar.MINUTE, alarmDate.get(Calendar.MINUTE));
					nextDay.set(Calendar.SECOND, alarmDate.get(Calendar.SECOND));
					nextDay.set(Calendar.MILLISECOND, alarmDate.get(Calendar.MILLISECOND));
				}

				// Sorted so the weekCode offsets follow weekday order; the sort changes the stored
				// list itself.
				List<Integer> repeatDays = getFieldRepeatWeekDays();
				Collections.sort(repeatDays);
				// Weekday of the start candidate, 1 for Sunday to 7 for Saturday, as Calendar
				// counts.
				int dayOfTheWeek = nextDay.get(Calendar.DAY_OF_WEEK);
				ArrayList<Calendar> dates = new ArrayList<>(); 

				for (Integer d : repeatDays) {

					Calendar date = (Calendar) nextDay.clone();

					// Example with the candidate on Wednesday (4): Friday (6) adds 6-4 = 2 days,
					// Monday (2) adds 7-4+2 = 5 days, and Wednesday itself stays unless the
					// candidate time has passed, in which case 7 days are added.
					if (d == dayOfTheWeek && nextDay.before(now)) {
						date.add(Calendar.DAY_OF_YEAR, 7);
					}

					else if (dayOfTheWeek == d) {
						//do nothing, just add the date
					}

					else if (dayOfTheWeek > d) {
						date.add(Calendar.DAY_OF_YEAR, (7 - dayOfTheWeek + d));
					}

					else if (dayOfTheWeek < d) {
						date.add(Calendar.DAY_OF_YEAR, (d - dayOfTheWeek));
					}

					dates.add(date);
				}

				LogUtils.d(TAG, null, "activating timed mReminder: \n Id = " + getObjectId() + " \n title=" + getFieldSummary() + "\n repeat=" + Repeat.getStringOf(repeat) + "\n requestCode=" + requestCode + "\n Trigger Dates:");
				// Offsets start at 1, so n selected days use base+1 to base+n; deactivateTrigger
				// cancels all seven possible codes.
				int weekCode = 0;

				//activate trigger for each date in the list
				for (Calendar d : dates) {

					weekCode++;
					Intent resetIntent = new Intent(context, AlarmBroadcastReceiver.class);
					resetIntent.putExtra(FIELD_ID, getFieldId());
					resetIntent.putExtra(FIELD_TRIGGER, getFieldTrigger());
					PendingIntent intent = PendingIntent.getBroadcast(context, requestCode+weekCode, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);

					// Each selected weekday gets its own alarm repeating every 7 days.
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, d.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, intent);
					LogUtils.d(TAG, null, "alarmDate = " + DateUtils.getDateStringFromDate(d.getTime()) + " " + DateUtils.getTimeFromDate24(d.getTime()));
				}

			}

			else if (repeat == Repeat.MONTHLY.getValue()) {

				Calendar now = Calendar.getInstance();
				// Example: a trigger on the 10th at 09:00 with today the 15th gives this month's
				// 10th, which has passed, so the first alarm is next month's 10th at 09:00. A
				// trigger still in the future is used as is.
				if (alarmDate.before(now)) {
					Calendar monthDate = Calendar.getInstance();
					monthDate.set(Calendar.DAY_OF_MONTH, alarmDate.get(Calendar.DAY_OF_MONTH));
					monthDate.set(Calendar.HOUR_OF_DAY, alarmDate.get(Calendar.HOUR_OF_DAY));
					monthDate.set(Calendar.MINUTE, alarmDate.get(Calendar.MINUTE));
					monthDate.set(Calendar.SECOND, alarmDate.get(Calendar.SECOND));
					monthDate.set(Calendar.MILLISECOND, alarmDate.get(Calendar.MILLISECOND));

					if (monthDate.before(now)) {
						monthDate.add(Calendar.MONTH, 1);
					}
					alarmDate = monthDate;
				}

				Intent resetIntent = new Intent(context, AlarmBroadcastReceiver.class);
				resetIntent.putExtra(FIELD_ID, getFieldId());
				resetIntent.putExtra(FIELD_TRIGGER, getFieldTrigger());
				PendingIntent intent = PendingIntent.getBroadcast(context, requestCode, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				// consumeReminderAsync calls activateTrigger again each time a timed monthly
				// reminder fires, recomputing the date and replacing this alarm under the same
				// code.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmDate.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 28, intent);

				LogUtils.d(TAG, null, "activating timed mReminder: \n Id = " + getObjectId() + " \n title=" + getFieldSummary() + "\n repeat=" + Repeat.getStringOf(repeat) + "\n requestCode=" + requestCode + "\n alarmDate = " + DateUtils.getDateStringFromDate(alarmDate.getTime()) + " " + DateUtils.getTimeFromDate24(alarmDate.getTime()));
			}

			else if (repeat == Repeat.YEARLY.getValue()) {

				Calendar now = Calendar.getInstance();
				// Same approach by year: this year's month and day at the trigger time, or next
				// year's if that has passed.
				if (alarmDate.before(now)) {
					Calendar yearDate = Calendar.getInstance();
					yearDate.set(Calendar.MONTH, alarmDate.get(Calendar.MONTH));
					yearDate.set(Calendar.DAY_OF_MONTH, alarmDate.get(Calendar.DAY_OF_MONTH));
					yearDate.set(Calendar.HOUR_OF_DAY, alarmDate.get(Calendar.HOUR_OF_DAY));
					yearDate.set(Calendar.MINUTE, alarmDate.get(Calendar.MINUTE));
					yearDate.set(Calendar.SECOND, alarmDate.get(Calendar.SECOND));
					yearDate.set(Calendar.MILLISECOND, alarmDate.get(Calendar.MILLISECOND));

					if (yearDate.before(now)) {
						yearDate.add(Calendar.YEAR, 1);
					}
					alarmDate = yearDate;
				}
				Intent resetIntent = new Intent(context, AlarmBroadcastReceiver.class);
				resetIntent.putExtra(FIELD_ID, getFieldId());
				resetIntent.putExtra(FIELD_TRIGGER, getFieldTrigger());
				PendingIntent intent = PendingIntent.getBroadcast(context, requestCode, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);


				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmDate.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 28 * 12, intent);
				LogUtils.d(TAG, null, "activating timed mReminder: \n Id = " + getObjectId() + " \n title=" + getFieldSummary() + "\n repeat=" + Repeat.getStringOf(repeat) + "\n requestCode=" + requestCode + "\n alarmDate = " + DateUtils.getDateStringFromDate(alarmDate.getTime()) + " " + DateUtils.getTimeFromDate24(alarmDate.getTime()));
			}
		}

		else {
			LogUtils.e(TAG, "invalid trigger in db", "unknown trigger");
			return false;
		}

		// For a one-time timed reminder this is the trigger time, so its expiry alarm at base-1 is
		// set for the same moment as the reminder alarm.
		Date expDate = getExpirationDate();

		if (expDate != null) {

			Intent resetIntent = new Intent(context, AlarmBroadcastReceiver.class);
			resetIntent.putExtra(FIELD_ID, getFieldId());
			resetIntent.putExtra(ABSTRACT_FIELD_EXPIRATION, true);

			PendingIntent intent = PendingIntent.getBroadcast(context, requestCode-1, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			alarmManager.set(AlarmManager.RTC_WAKEUP, expDate.getTime(), intent);

			LogUtils.d(TAG, null, "expirationDate = " + DateUtils.getDateStringFromDate(expDate) + " " + DateUtils.getTimeFromDate24(expDate));
		}

		else {
			LogUtils.d(TAG, null, "expirationDate = never expires");
		}

		return true;
	}

	/**
	 * Cancels what activateTrigger registered by rebuilding each intent with the same target and
	 * request code; extras play no part in PendingIntent matching, so they needn't be repeated.
	 * Any trigger other than LOCATION takes the timed path.
	 */
	private void deactivateTrigger() {

		Context context = SRApplication.getInstance();
		int trigger = getFieldTrigger();
		int requestCode = getFieldRequestCode();

		if (trigger == Trigger.LOCATION.getValue()) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			Intent intent = new Intent(PROX_ALERT_INTENT);
			intent.putExtra(FIELD_ID, getFieldId());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (pendingIntent != null) {
				if (ContextCompat.checkSelfPermission(SRApplication.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED){
					// Removing the alert needs fine-location permission; the PendingIntent is
					// cancelled either way.
					locationManager.removeProximityAlert(pendingIntent);
				}
				pendingIntent.cancel();
			}
			LogUtils.d(TAG, null, "deactivating  - deactivated location reminder: \n requestCode="+ requestCode + "\n Id = " + getObjectId() + " \n title=" + getFieldSummary() + "\n Position = " + getFieldTriggerLocation().toString() +  " \n radius=" + getFieldRadius() + "Meters");		

			Date startDate = getStartDate();
			// Only a location reminder with a start date can have the base-2 alarm to cancel.
			if (startDate != null) {

				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent resetIntent = new Intent(context, AlarmBroadcastReceiver.class);
				resetIntent.putExtra(FIELD_ID, getFieldId());
				resetIntent.putExtra(ABSTRACT_FIELD_START_DATE, true);

				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode-2, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				alarmIntent.cancel();
				alarmManager.cancel(alarmIntent);

				LogUtils.d(TAG, null, "deactivating - activated Expiration: \n Id = " + getObjectId() + " \n title=" + getFieldSummary() + "\n requestCode=" + requestCode + "\n alarmDate = " + DateUtils.getDateStringFromDate(startDate));

			}

		}
		else {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			int repeat = getFieldRepeat();

			Intent resetIntent = new Intent(context, AlarmBroadcastReceiver.class);
			resetIntent.putExtra(FIELD_ID, getFieldId());
			if (repeat == Repeat.WEEKLY.getValue()) {
				
				LogUtils.d(TAG, null, "deactivating  - deactivated location reminder: \n requestCode="+ requestCode + "\n Id = " + getObjectId() + " \n title=" + getFieldSummary() + "\n repeat=" + Repeat.getStringOf(repeat) +  "\n radius=" + getFieldRadius() + "Meters");
				// All seven weekday codes are cancelled, since how many alarms were armed depended
				// on how many days were selected at the time.
				for (int i=1; i <= 7; i++) {
					
					PendingIntent intent = PendingIntent.getBroadcast(context, requestCode+i, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					intent.cancel();
					alarmManager.cancel(intent);
				}
			}
			else {
				PendingIntent intent = PendingIntent.getBroadcast(context, requestCode, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				if (repeat != Repeat.OFF.getValue()) {
					LogUtils.d(TAG, null, "deactivating - activated timed reminder: \n Id = " + getObjectId() + " \n title=" + getFieldSummary() + "\n repeat=" + Repeat.getStringOf(repeat) + "\n requestCode=" + requestCode + "\n ");
				}
				
				else {
					LogUtils.d(TAG, null, "deactivating - activated timed reminder: \n Id = " + getObjectId() + " \n title=" + getFieldSummary() + "\n requestCode=" + requestCode + "\n alarmDate = " + DateUtils.getDateStringFromDate(getFieldTriggerTime()));
				}

				intent.cancel();
				alarmManager.cancel(intent);
			}

		}

		// Cancels the base-1 expiry alarm; skipped when no expiry date applies, and
		// activateTrigger set no expiry alarm in that case.
		Date expDate = getExpirationDate();
		if (expDate != null) {

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent resetIntent = new Intent(context, AlarmBroadcastReceiver.class);
			resetIntent.putExtra(FIELD_ID, getFieldId());
			resetIntent.putExtra(ABSTRACT_FIELD_EXPIRATION, true);

			PendingIntent intent = PendingIntent.getBroadcast(context, requestCode-1, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			intent.cancel();
			alarmManager.cancel(intent);

			LogUtils.d(TAG, null, "deactivating - activated Expiration: \n Id = " + getObjectId() + " \n title=" + getFieldSummary() + "\n requestCode=" + requestCode + "\n alarmDate = " + DateUtils.getDateStringFromDate(expDate));
		}
	}

	/**
	 * Looks the reminder up in the local datastore by id; deactivates the first match and tells
	 * the UI, and does nothing when it isn't pinned or the query fails.
	 */
	public static void onReminderExpired (String reminderId) {
		
		ParseQuery<ReminderObject> query = getQuery();
		query.fromLocalDatastore();
		query.whereEqualTo(FIELD_ID, reminderId);
		List<ReminderObject> references;
		try {
			references = query.find();
		} catch (ParseException e) {
			LogUtils.e(TAG, "reminder expired find", e);
			return;
		}
		
		if (!CollectionUtils.isEmpty(references)) {

			deactivateReminder(references.get(0));
			NotifyUtils.notifyUIOnReminderActivationChanged(reminderId, false);
		}
	}
	
	/**
	 * String.hashCode of the object id, so the codes stay the same across restarts; needs a
	 * non-null object id.
	 */
	private int getFieldRequestCode () {

		return getFieldId().hashCode();
	}
	
	/**
	 * Local reminders with a location trigger that the current user activated; an empty list on
	 * query failure.
	 */
	private static List<ReminderObject> getActivatedLocationRemindersFromLocalDB () {
		
		ParseQuery<ReminderObject> query = getQuery();
		query.fromLocalDatastore();
		query.whereEqualTo(FIELD_TRIGGER, Trigger.LOCATION.getValue());
		query.whereEqualTo(FIELD_ACTIVATED_USERS_LIST, CurrentUser.getInstance().getFacebookId());
		try {
			return query.find();
		} catch (ParseException e) {
			LogUtils.e(TAG, LogUtils.TAG_GET_REMINDERS_FROM_LOCAL_DB, e);
		}
		
		return CollectionUtils.<ReminderObject>getEmptyList();
	}
	
	/**
	 * Returns an empty list on failure, so callers can't tell a failure from no data.
	 */
	private static List<ReminderObject> getActivatedRemindersFromLocalDB () {
		
		ParseQuery<ReminderObject> query = getQuery();
		query.fromLocalDatastore();
		query.whereEqualTo(FIELD_ACTIVATED_USERS_LIST, CurrentUser.getInstance().getFacebookId());
		try {
			return query.find();
		} catch (ParseException e) {
			LogUtils.e(TAG, LogUtils.TAG_GET_REMINDERS_FROM_LOCAL_DB, e);
		}
		
		return CollectionUtils.<ReminderObject>getEmptyList();
	}
	
	/**
	 * The complement of the activated query: local reminders whose activated list lacks the
	 * current user.
	 */
	private static List<ReminderObject> getUnActivatedRemindersFromLocalDB () {
		
		ParseQuery<ReminderObject> query = getQuery();
		query.fromLocalDatastore();
		query.whereNotEqualTo(FIELD_ACTIVATED_USERS_LIST, CurrentUser.getInstance().getFacebookId());
		try {
			return query.find();
		} catch (ParseException e) {
			LogUtils.e(TAG, LogUtils.TAG_GET_REMINDERS_FROM_LOCAL_DB, e);
		}
		
		return CollectionUtils.<ReminderObject>getEmptyList();
	}

	/**
	 * Re-registers the proximity alerts or start-date alarms of every activated location reminder
	 * from local data, without changing flags or saving.
	 */
	public static void reTriggerActivatedLocationReminders (boolean onBoot) {
		
		for (ReminderObject reminder: getActivatedLocationRemindersFromLocalDB()) {
			
			reminder.activateTrigger(false);
		}
	}

	/**
	 * Re-adds the proximity alert with newRadius for a location reminder; other triggers are
	 * ignored, and nothing happens without fine-location permission.
	 */
	private void updateActivatedReminderRadius (Context context, LocationManager locationManager, int newRadius) {
		
		
		if (getFieldTrigger() == Trigger.LOCATION.getValue()) {
			
			
			
			LatLng lc = getFieldTriggerLocation();
			int requestCode = getFieldRequestCode();


			Intent intent = new Intent(PROX_ALERT_INTENT);
			intent.putExtra(FIELD_ID, getFieldId());
			PendingIntent pendingintent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			LogUtils.d(TAG, null, "updating location mReminder: Id = "+ getFieldId() +"| radius (in meters) = " + newRadius);
			if (ContextCompat.checkSelfPermission(SRApplication.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED){
				return;
			}
			locationManager.addProximityAlert(lc.latitude, lc.longitude, newRadius, NO_EXPIRATION, pendingintent);
		}
	}



	/**
	 * Started with execute, so on AsyncTask's default serial executor rather than the thread pool
	 * the other tasks here use; the callback may be null.
	 */
	public static void consumeReminder (String reminderId, FindReminderCallback callback) {
		
		new consumeReminderAsync(callback).execute(reminderId);
	}
	

	/**
	 * Handles a reminder that fired: expired and location reminders are deactivated,
	 * monthly and yearly ones are re-armed.
	 */
	private static class consumeReminderAsync extends AsyncTask<String, Void, ReminderObject> {

		String reminderId = null;
		private FindReminderCallback mCallback;

		public consumeReminderAsync(FindReminderCallback callback) {

			mCallback = callback;
		}

		@Override
		protected ReminderObject doInBackground(String... params) {
			
			ParseQuery<ReminderObject> reminders = ReminderObject.getQuery();
			reminders.fromLocalDatastore();

			reminderId = params[0];
			ReminderObject reminder;
			try {
				reminder = reminders.get(reminderId);
			} catch (ParseException e) {
				LogUtils.e(TAG, "failed to get mReminder from local db", e);
				return null;
			}
			
			// Expired reminders and every location reminder are one-shot: alarms cancelled and
			// flag cleared. A pin failure returns null, so nothing is saved.
			if (reminder.hasExpired() || reminder.isLocationReminder()) {
				reminder.deactivateTrigger();
				reminder.setIsActivatedAbstractField(false);
				try {
					reminder.pin();
				} catch (ParseException e) {
					LogUtils.e(TAG, LogUtils.TAG_PIN_REMINDER_TO_LOCAL, e);
					return null;
				}
			}
			
			else if ((reminder.isTimedReminder() && reminder.getFieldRepeat() == Repeat.MONTHLY.getValue()) || reminder.getFieldRepeat() == Repeat.YEARLY.getValue()) {
				// The && binds tighter than ||, so this branch takes timed monthly reminders and
				// any yearly one; re-arming recomputes the next date.
				reminder.activateTrigger(false);
			}
			
			
			return reminder;
		}

		@Override
		protected void onPostExecute(ReminderObject reminder) {

			if (reminder != null) {
				// The server save is queued for every reminder found, whether or not it changed.
				reminder.saveEventually();
			}
			if (mCallback != null) {
				mCallback .done(reminder);
			}

		}

	}
	
	public boolean isLocationReminder() {
		return getFieldTrigger() == Trigger.LOCATION.getValue();
	}
	
	public boolean isTimedReminder() {
		return getFieldTrigger() == Trigger.TIMED.getValue();
	}
	
	/**
	 * Asynchronous local lookup; the callback gets null when the reminder isn't pinned or the read
	 * fails.
	 */
	public static void getReminderById (String reminderId, final FindReminderCallback callback) {
		
		ParseQuery<ReminderObject> query = getQuery();
		query.whereEqualTo(FIELD_ID, reminderId);
		query.fromLocalDatastore();
		query.getInBackground(reminderId, new GetCallback<ReminderObject> () {

			@Override
			public void done(ReminderObject object, ParseException e) {
				if (e != null) {
					LogUtils.e(TAG, LogUtils.TAG_GET_REMINDERS_FROM_LOCAL_DB, e);
				}
				callback.done(object);
			}
		});
		
	}
	
	public interface FindReminderCallback {
		public void done (ReminderObject reminder);
	}
	
	/**
	 * Re-arms only the system trigger of a pinned reminder; its activated flag and server copy
	 * stay as they are.
	 */
	public static void reActivateReminder (String reminderId) {
		
		if (!TextUtils.isEmpty(reminderId)) {
			
			ReminderObject reminder = getReminderById(reminderId);
			if (reminder != null) {
				reminder.activateTrigger(false);
			}
			else {
				LogUtils.d(TAG, "reActivateReminder()", "mReminder id " + reminderId + " not found in local db");
			}
		}
		
		else {
			LogUtils.d(TAG, "reActivateReminder()", "id is empty");
		}
	}
	
	/**
	 * Synchronous local lookup by id; null when missing or on query failure.
	 */
	public static ReminderObject getReminderById (String reminderId) {
		
		ParseQuery<ReminderObject> query = getQuery();
		query.fromLocalDatastore();
		query.whereEqualTo(FIELD_ID, reminderId);
		List<ReminderObject> data = null;
		try {
			data = query.find();
		} catch (ParseException e) {
			LogUtils.e(TAG, LogUtils.TAG_GET_REMINDERS_FROM_LOCAL_DB, e);
		}
		
		if (!CollectionUtils.isEmpty(data)) {
			return data.get(0);
		}
		else {
			return null;
		}
	}

	/**
	 * Cancels the alarms of reminders the user activated, then unpins every pinned reminder; each
	 * failure is logged and the remaining steps still run.
	 */
	public static void clearRemindersDatabase() {

		ParseQuery<ReminderObject> query = ReminderObject.getQuery();
		query.fromLocalDatastore();

		List<ReminderObject> data = null;
		try {
			data = query.find();
		} catch (ParseException e) {
			LogUtils.e(TAG, LogUtils.TAG_FLOW_LOGOUT, e);

		}
		if (!CollectionUtils.isEmpty(data)) {
			for (ReminderObject reminder: data) {
				if (reminder.isReminderActivated()) {
					reminder.deactivateTrigger();
				}
			}
		}

		try {
			unpinAll();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * AlarmManager alarms don't survive a reboot, so this re-arms each activated, unexpired pinned
	 * reminder and cancels the triggers of all the others.
	 */
	public static void onBootCompleted() {

		ParseQuery<ReminderObject> query = getQuery();
		query.fromLocalDatastore();
		List<ReminderObject> data;
		try {
			data = query.find();
		} catch (ParseException e) {
			LogUtils.e(TAG, LogUtils.TAG_FETCH_REMINDER, e);
			return;
		}

		if (!CollectionUtils.isEmpty(data)) {
			for (ReminderObject reminder: data) {
				if (reminder.isReminderActivated() && !reminder.hasExpired()) {
					reminder.activateTrigger(false);
				}
				else {
					reminder.deactivateTrigger();
				}
			}
		}
	}




	/**
	 * One extra alarm the given minutes from now, carrying the same id and trigger extras as the
	 * regular alarm; 10 minutes at 09:00 fires at 09:10. A later snooze replaces an earlier one,
	 * as both share the code.
	 */
	public void snooze(int minutes) {
		
		Context context = SRApplication.getInstance();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		int requestCode = getFieldRequestCode();
		// Past the weekly alarms' codes (+1..+7), so a snooze replaces none of them.
		requestCode = requestCode + 8;
		Calendar date = Calendar.getInstance();
		date.add(Calendar.MINUTE, minutes);
		Date snoozeDate = date.getTime();

		Intent resetIntent = new Intent(context, AlarmBroadcastReceiver.class);
		resetIntent.putExtra(FIELD_ID, getFieldId());
		resetIntent.putExtra(FIELD_TRIGGER, getFieldTrigger());

		PendingIntent intent = PendingIntent.getBroadcast(context, requestCode, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		LogUtils.d(TAG, null, "activating timed mReminder: \n Id = " + getObjectId() + " \n requestCode=" + requestCode + "\n alarmDate = " + DateUtils.getDateStringFromDate(snoozeDate));
		alarmManager.set(AlarmManager.RTC_WAKEUP, snoozeDate.getTime(), intent);
	}
	
	/**
	 * Counts pinned reminders with this id that the current user activated.
	 */
	private static class IsReminderActiveInLocalDbAsync extends AsyncTask<Void, Void, Integer> {

		private String mRemindeId;
		private IsActiveCallbacks mCallback;
		
		public IsReminderActiveInLocalDbAsync(String remindeId, IsActiveCallbacks callback) {
			mRemindeId = remindeId;
			mCallback = callback;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			ParseQuery<ReminderObject> query = ReminderObject.getQuery();
			query.fromLocalDatastore();
			query.whereEqualTo(FIELD_ID, mRemindeId);
			query.whereEqualTo(FIELD_ACTIVATED_USERS_LIST, CurrentUser.getInstance().getFacebookId());
			try {
				return query.count();
			} catch (ParseException e) {
				LogUtils.e(TAG, LogUtils.TAG_FETCH_REMINDERS, e);
			}

			// -1 marks a failed count, which onPostExecute reports as not active.
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mCallback.onComplete(result > 0);
			
		}
			
		
		
	}
	
	public interface IsActiveCallbacks {
		public void onComplete(boolean active);
	}
	
	
	/**
	 * Builds the same activated-then-others list as OLD______getAllReminders, but from synchronous
	 * queries on a worker thread. Query failures give empty parts, and the callback's exception
	 * argument is always null.
	 */
	private static class GetAllRemindersAsync extends AsyncTask<Void, Void, List<ReminderObject>> {

		
		FindRemindersCallback mCallback;
		public GetAllRemindersAsync(FindRemindersCallback callback) {
			mCallback = callback;
		}
		
		@Override
		protected List<ReminderObject> doInBackground(Void... params) {

			return getResolvedRemindersList();
		}

		private List<ReminderObject> getResolvedRemindersList() {

			List<ReminderObject> resolvedList = new ArrayList<ReminderObject>();

			List<ReminderObject> activated = ReminderObject.getActivatedRemindersFromLocalDB();
			List<ReminderObject> unactivated = ReminderObject.getUnActivatedRemindersFromLocalDB();

			List<ReminderObject> toRemove = new ArrayList<ReminderObject>();
			for (ReminderObject reminder: activated) {
				if (unactivated.contains(reminder)) {
					toRemove.add(reminder);
				}
			}

			if (!CollectionUtils.isEmpty(toRemove)) {
				activated.removeAll(toRemove);
			}

			resolvedList.addAll(activated);
			resolvedList.addAll(unactivated);


			return resolvedList;
		}

		@Override
		protected void onPostExecute(List<ReminderObject> data) {
			super.onPostExecute(data);

			if (mCallback != null) {
				mCallback.done(data, null);
			}

		}

	}
	/**
	 * Callers here pass an empty list with the exception on failure, and a null exception on
	 * success.
	 */
	public interface FindRemindersCallback {

		void done(List<ReminderObject> reminders, ParseException e);
	}
	
	/**
	 * Always passes forceActivate true, so the ignore list is bypassed; the snooze flag reaches
	 * the proximity intent.
	 */
	private static class activateReminderAsync extends AsyncTask<ReminderObject, Void, Boolean> {

		ActivationCallbacks mCallback;
		ReminderObject mReminder;
		boolean mSnooze;
		public activateReminderAsync(ActivationCallbacks callback, boolean snooze) {
			mCallback = callback;
			mSnooze = snooze;
		}
		
		@Override
		protected Boolean doInBackground(ReminderObject... params) {
			mReminder = params[0];
			return activateReminder(mReminder, mSnooze, true);
		}
		
		@Override
		protected void onPostExecute(Boolean success) {

			if (mCallback != null) {
				mCallback.onReminderActivationDone(success);
			}
		}
	}
	
	/**
	 * Removes reminders for the current user only: each is deactivated, marked deleted by this
	 * user and queued for saving, then all are unpinned. The server object itself isn't deleted;
	 * only this user's id goes into its deleted list.
	 */
	private static class deleteRemindersAsync extends AsyncTask<ReminderObject, Void, Boolean> {

		ActivationCallbacks mCallback;
		ArrayList<ReminderObject> mReminders;
		
		public deleteRemindersAsync(ActivationCallbacks callback, ArrayList<ReminderObject> list) {
			mCallback = callback;
			// Shallow copy: later changes to the caller's list don't alter which reminders are
			// processed, but the reminder objects are shared.
			mReminders = (ArrayList<ReminderObject>) list.clone();
		}
		
		@Override
		protected Boolean doInBackground(ReminderObject... params) {
			
			// An empty list reports false; otherwise the result is true even if unpinning fails.
			if (CollectionUtils.isEmpty(mReminders)) {
				return false;
			}
			
			for (ReminderObject reminder: mReminders) {
				SharedPrefsUtils.removeFromActivatedRemindersList(reminder.getObjectId());
				deactivateReminder(reminder);
				// This marker makes getAllReminders and the sync query skip the reminder for this
				// user.
				reminder.addMeToDeletedList();
				reminder.saveEventually();
			}
			
			try {
				ReminderObject.unpinAll(mReminders);
			} catch (ParseException e) {
				LogUtils.e(TAG, LogUtils.TAG_DELETE_REMINDER_FROM_LOCAL_DB, e);
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {

			if (mCallback != null) {
				mCallback.onReminderActivationDone(success);
			}
		}
	}
	
	/**
	 * Clears the reminder's waiting and snooze entries in shared preferences first; the result is
	 * deactivateReminder's, false only on a pin failure.
	 */
	private static class deactivateReminderAsync extends AsyncTask<ReminderObject, Void, Boolean> {

		ActivationCallbacks mCallback;
		ReminderObject mReminder;
		
		public deactivateReminderAsync(ActivationCallbacks callback) {
			mCallback = callback;
		}
		
		@Override
		protected Boolean doInBackground(ReminderObject... params) {
			mReminder = params[0];
			String id = mReminder.getFieldId();
			SharedPrefsUtils.removeFromWaitingList(id);
			SharedPrefsUtils.removeFromSnoozeList(id);
			return deactivateReminder(mReminder);
		}
		
		@Override
		protected void onPostExecute(Boolean success) {

			if (mCallback != null) {
				mCallback.onReminderActivationDone(success);
			}
		}
	}

	public interface SendReminderCallbacks {
		public void onReminderSent(boolean sent);
	}
	
	/**
	 * Shared result callback for the activate, deactivate and delete tasks, called on the main
	 * thread.
	 */
	public interface ActivationCallbacks {
		public void onReminderActivationDone(boolean success);
	}

	/**
	 * Blocking send: finds the recipients' Parse users by facebookId to build the ACL, stamps the
	 * sender, pins, arms the reminder when the sender is a recipient, saves to the server, then
	 * pushes. Returns false at the first failure, including when no recipient has a Parse user.
	 */
	private static class SendReminderAsync extends AsyncTask<Void, Void, Boolean> {

		ReminderObject mReminder;
		SendReminderCallbacks mCallback;

		public SendReminderAsync(final ReminderObject reminder, SendReminderCallbacks callback) {

			mReminder = reminder;
			mCallback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			ParseQuery<ParseUser> query = ParseUser.getQuery();
			List<String> ids = mReminder.getFieldRecipientsIds();
			query.whereContainedIn("facebookId", ids);
			List<ParseUser> users;
			try {
				users = query.find();
			} catch (ParseException e) {
				LogUtils.e(TAG, LogUtils.TAG_FIND_ACL_USERS_FROM_CLOUD, e);
				return false;
			}
			if (CollectionUtils.isEmpty(users)) {
				LogUtils.e(TAG, "No Parse Users Found, ACL not set.");
				return false;
			}

			mReminder.setACL(ParseUtils.getFriendsACL(users));
			mReminder.setFieldSender(CurrentUser.getInstance().getFacebookId(), CurrentUser.getInstance().getDisplayName());

			boolean isForMe = ids.contains(CurrentUser.getInstance().getFacebookId());
			try {
				mReminder.pin();
			} catch (ParseException e) {
				LogUtils.e(TAG, LogUtils.TAG_PIN_REMINDER_TO_LOCAL, e);
				return false;
			}
			if (isForMe) {
				activateReminder(mReminder, false, true);
			}
			//save to cloud
			try {
				mReminder.save();
			} catch (ParseException e) {
				LogUtils.e(TAG, LogUtils.TAG_SAVE_REMINDER_TO_CLOUD, e);
				return false;
			}

			//if server saving is successful
			return ParseUtils.sendPushNotificationToRecipients(mReminder);



		}

		@Override
		protected void onPostExecute(Boolean reminderSent) {
			super.onPostExecute(reminderSent);

			// The UI is told only on success; the callback gets the result either way.
			if (reminderSent) {
				NotifyUtils.notifyUIOnNewReminder(mReminder.getObjectId(), SRApplication.getInstance());
			}

			mCallback.onReminderSent(reminderSent);
		}

	}

}
