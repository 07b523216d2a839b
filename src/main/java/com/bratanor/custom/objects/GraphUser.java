/*
 * Holds a Facebook user's id, name and birthday, set in the constructor and never changed, since
 * there are no setters.
 */
package com.bratanor.custom.objects;

import java.util.Date;

public class GraphUser {
	String mFacebookId;
	String mFacebookUserName;
	Date mBirthDay;

	public GraphUser(String facebookId, String facebookUserName, Date birthDay) {
		super();
		mFacebookId = facebookId;
		mFacebookUserName = facebookUserName;
		mBirthDay = birthDay;
	}

	public String getId() {
		return mFacebookId;
	}

	public String getName() {
		return mFacebookUserName;
	}

	public Date getBirthDay() {
		return mBirthDay;
	}

	@Override
	public boolean equals(Object o) {
		// Two users with the same id are equal, whatever their names or birthdays.
		return mFacebookId.equals(((GraphUser) o).getId());
	}

}
