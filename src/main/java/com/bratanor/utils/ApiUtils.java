/*
 * Reads the device's SDK_INT and tests it against a minimum level.
 */
package com.bratanor.utils;

import android.os.Build;

public class ApiUtils {

	public  static int getAPILevel(){
		return Build.VERSION.SDK_INT;
	}
	public static boolean isEqualOrLargerThan(int level){
		return getAPILevel()>=level;
	}
}
