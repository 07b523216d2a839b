/*
 * Declares callbacks for moving to another fragment and for keyboard visibility changes.
 */
package com.bratanor.interfaces;

public interface ParentActivityCallbacks {

	public void onMoveToNextFragment(boolean next);

	public void onKeyboardShown();

	public void onKeyboardHidden();
}
