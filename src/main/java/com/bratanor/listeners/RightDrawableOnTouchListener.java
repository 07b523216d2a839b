/*
 * Detects a touch-down on a TextView's right compound drawable and passes it to the subclass's
 * onDrawableTouch. The constructor captures the drawable once, and onTouch tests the touch point
 * against a hit region widened by a fuzz margin.
 */
package com.bratanor.listeners;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * An on touch listener for a right drawable in an EditText. 
 *
 */
public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
	Drawable drawable;
	/**
	 * Pixels added on each side of the hit region, so slightly missed taps still count.
	 */
	private int fuzz = 10;

	public RightDrawableOnTouchListener(TextView keyword) {
		super();
		Drawable[] drawables = keyword.getCompoundDrawables();
		if (drawables != null && drawables.length == 4)
			this.drawable = drawables[2];
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {

			int x = (int) event.getX();
			int y = (int) event.getY();
			Rect bounds = drawable.getBounds();

			// Example: width 200, drawable 40 wide, right padding 8 gives x from 150 to 202.
			if (x >= (v.getWidth() - bounds.width() - fuzz) && x <= (v.getWidth() - v.getPaddingRight() + fuzz)
					&& y >= (v.getPaddingTop() - fuzz) && y <= ((v.getHeight() - v.getPaddingBottom()) + fuzz)) {
				return onDrawableTouch(event);
			}
		}
		return false;
	}

	public abstract boolean onDrawableTouch(final MotionEvent event);
}
