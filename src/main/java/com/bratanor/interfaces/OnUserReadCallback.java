package com.bratanor.interfaces;

/**
 * Interface for getting notified when the logged-in user has loaded.
 *
 */
public interface OnUserReadCallback {

	/**
	 * Called when the logged-in user has finished loading.
	 */
	public void onUserReady();
}
