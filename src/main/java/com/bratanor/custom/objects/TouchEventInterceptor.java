package com.bratanor.custom.objects;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * Lets a list scroll itself inside a scrolling parent. It holds no state, so one instance can
 * serve several lists.
 */
public final class TouchEventInterceptor implements OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // If the list can scroll either way, it asks the parent not to steal the gesture so
            // the list scrolls inside a scrolling parent. Returning false leaves the list's own
            // touch handling in place.
            if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        }
}
