package com.bratanor.custom.objects;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * Lets a list scroll itself inside a scrolling parent. It holds no state, so one instance can
 * serve several lists.
 */
public class TouchEventInterceptor implements OnTouchListener {

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While the list can scroll either way, the parent is asked not to steal the gesture.
		// Returning false leaves the list's own touch handling in place.
		if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
			v.getParent().requestDisallowInterceptTouchEvent(true);
		}
		return false;
	}
}
