/*
 * Plain holder for an item view, its content view and its root ViewGroup.
 */
package com.bratanor.base;

import android.view.View;
import android.view.ViewGroup;

public class BaseViewHolder {
	public View ItemView;
	public View contentView;
	public ViewGroup rootView;
}
