/*
 * Holds a contact's display name and phone numbers, and can open the dialer on the first number.
 * The two-argument constructor fills the numbers through Utils.stringToArray, and addPhoneNumbers
 * appends to them. The one-argument constructor leaves the list null, which hasPhoneNumbers
 * reports as false.
 */
package com.bratanor.custom.objects;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bratanor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ContactObject {

	// ================== CONSTANTS - START ================== //
	private static final String TAG = "ContactObject";
	// ================== CONSTANTS - END ================== //

	private String mDisplayName;
	private List<String> mPhoneNumbers;

	public ContactObject(String displayName) {
		super();
		setmDisplayName(displayName);
	}

	public ContactObject(String displayName, String phoneNumbers) {
		super();
		setmDisplayName(displayName);
		this.mPhoneNumbers = Utils.stringToArray(phoneNumbers);
	}

	public void addPhoneNumbers(ArrayList<String> numbers) {
		// If the list is still null, the numbers are copied into a new list so the caller's list
		// isn't shared; otherwise they are appended.
		if (mPhoneNumbers != null)
			mPhoneNumbers.addAll(numbers);
		else
			mPhoneNumbers = new ArrayList<String>(numbers);

	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getInitials() {
		return mDisplayName.substring(0, 1);
	}

	private void setmDisplayName(String nameToSet) {
		this.mDisplayName = nameToSet;
	}

	public boolean hasPhoneNumbers() {
		return (mPhoneNumbers != null && (!mPhoneNumbers.isEmpty()));
	}

	/**
	 * Call hasPhoneNumbers first, because get(0) fails on a null or empty list.
	 */
	public String getPhoneNumber() {
		return mPhoneNumbers.get(0);
	}

	public void makeCall(Context context) {
		String tempUri = "tel:" + getPhoneNumber();
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(tempUri));
		// NEW_TASK lets a non-Activity context start the dialer. The resolveActivity check means
		// nothing starts if no app handles ACTION_DIAL.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.resolveActivity(context.getPackageManager()) != null)
			context.startActivity(intent);
	}

}
