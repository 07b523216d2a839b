/*
 * Holds one reminder's data: its sender id, creation time, kind, content (a message, a string
 * list, recipient ids) and its trigger (a location with a radius, or a timed trigger stored as a
 * LatLng). The trigger type is fixed by the constructor, and every other field is a plain getter
 * and setter with no checks. Lists are stored and returned as given, so the caller and the
 * reminder share them.
 */
package com.bratanor.base;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class BaseReminder {

	/**
	 * Values for mFieldType, set through setFieldType; nothing here checks that a value is one of
	 * these.
	 */
	public final static int TYPE_MESSAGE = 0;
	public final static int TYPE_CALLBACK = 1;
	public final static int TYPE_LIST = 2;
	public final static int TYPE_PICKUP = 3;

	/**
	 * Trigger type values passed to the constructor; UNKNOWN is -1, so it can't be confused with
	 * either real type.
	 */
	public static final int TRIGGET_TYPE_LOCATION = 0;
	public static final int TRIGGET_TYPE_TIMED = 1;
	public static final int TRIGGET_TYPE_UNKNOWN = -1;

	/**
	 * Radius choices for setFieldRadius; unlike the constants above, these are not final.
	 */
	public static int RADIUS_10M = 0;
	public static int RADIUS_30M = 1;
	public static int RADIUS_1H = 2;

	// ================== VARS - START ================== //
	private long mFieldSenderId;
	private int mFieldCreationTimeStamp;
	/**
	 * Set only in the constructor and has no setter, so a reminder keeps its trigger type for its
	 * whole life.
	 */
	private int mFieldTriggerType;
	private int mFieldType;

	// record specific fields
	private String mFieldMessage;
	private ArrayList<String> mFieldList;
	private ArrayList<Long> mFieldRecipientsIds;

	// trigger specific fields
	private LatLng mFieldLocationTrigger;
	/**
	 * Holds one of the RADIUS_ values.
	 */
	private int mFieldRadius;
	private LatLng mFieldTimedTrigger;

	// ================== VARS - END ================== //

	public BaseReminder(int mFieldTriggerType) {
		super();
		// Only the trigger type is set here, so references stay null and numbers stay 0. For
		// example, mFieldType reads as TYPE_MESSAGE (0) and mFieldRadius as RADIUS_10M (0) until
		// set.
		this.mFieldTriggerType = mFieldTriggerType;
	}

	public long getFieldSenderId() {
		return mFieldSenderId;
	}

	public void setFieldSenderId(long mFieldSenderId) {
		this.mFieldSenderId = mFieldSenderId;
	}

	public int getFieldCreationTimeStamp() {
		return mFieldCreationTimeStamp;
	}

	public void setFieldCreationTimeStamp(int mFieldCreationTimeStamp) {
		this.mFieldCreationTimeStamp = mFieldCreationTimeStamp;
	}

	public int getFieldTriggerType() {
		return mFieldTriggerType;
	}

	public int getFieldType() {
		return mFieldType;
	}

	public void setFieldType(int mFieldType) {
		this.mFieldType = mFieldType;
	}

	public String getFieldMessage() {
		return mFieldMessage;
	}

	public void setFieldMessage(String mFieldMessage) {
		this.mFieldMessage = mFieldMessage;
	}

	public ArrayList<String> getFieldList() {
		return mFieldList;
	}

	/**
	 * The reference is stored, not copied, so later changes the caller makes to the list also show
	 * in the reminder.
	 */
	public void setFieldList(ArrayList<String> mFieldList) {
		this.mFieldList = mFieldList;
	}

	public ArrayList<Long> getFieldRecipientsIds() {
		return mFieldRecipientsIds;
	}

	public void setFieldRecipientsIds(ArrayList<Long> mFieldRecipientsIds) {
		this.mFieldRecipientsIds = mFieldRecipientsIds;
	}

	public LatLng getFieldLocationTrigger() {
		return mFieldLocationTrigger;
	}

	public void setFieldLocationTrigger(LatLng mFieldLocationTrigger) {
		this.mFieldLocationTrigger = mFieldLocationTrigger;
	}

	public int getFieldRadius() {
		return mFieldRadius;
	}

	public void setFieldRadius(int mFieldRadius) {
		this.mFieldRadius = mFieldRadius;
	}

	public LatLng getFieldTimedTrigger() {
		return mFieldTimedTrigger;
	}

	public void setFieldTimedTrigger(LatLng mFieldTimedTrigger) {
		this.mFieldTimedTrigger = mFieldTimedTrigger;
	}

}
