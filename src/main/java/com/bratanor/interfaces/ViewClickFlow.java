/*
 * Declares three view hooks, named for before, during and after a click.
 */
package com.bratanor.interfaces;

import android.view.View;

public interface ViewClickFlow {
	public void onPreClick(View view);

	public void onClick(View view);

	public void onPostClick(View view);
}
