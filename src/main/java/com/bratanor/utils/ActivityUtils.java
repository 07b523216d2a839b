/*
 * Opens the login screen, either for a result from an activity or from the application context.
 */
package com.bratanor.utils;

import android.app.Activity;
import android.content.Intent;

import com.bratanor.activities.ActivityLogin;
import com.bratanor.application.SRApplication;

public class ActivityUtils {


	public static void startLoginActivity(Activity activity){
	    activity.startActivityForResult(new Intent(activity, ActivityLogin.class) , IRequestCodes.REQUEST_LOGIN);
	}


	public static void startLoginActivity(){

		SRApplication app=SRApplication.getInstance();
		Intent intent=new Intent(app, ActivityLogin.class);
		// Starting an activity from a non-activity context requires this flag, and no result comes
		// back on this path.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(intent);
	}
}
