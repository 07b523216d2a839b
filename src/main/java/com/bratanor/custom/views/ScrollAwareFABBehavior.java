/*
 * A FloatingActionButton behavior that hides the button while content scrolls down and shows it
 * again when content scrolls up. Showing is blocked while the static mIsSettingsScreen flag is
 * true.
 */
package com.bratanor.custom.views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    /**
     * CoordinatorLayout creates a behavior named in layout XML through this (Context,
     * AttributeSet) constructor.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
    }

    /**
     * This flag is static, so one value applies to every instance of this behavior.
     */
    public static boolean mIsSettingsScreen = false;

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton fab, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepts a nested scroll only when its axes are exactly vertical; any other combination
        // is left to the superclass.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, fab, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton fab, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, fab, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // Positive consumed dy hides a visible button; negative consumed dy shows a hidden one. A
        // dy of 0 changes nothing.
        if (dyConsumed > 0 && fab.getVisibility() == View.VISIBLE) {
            fab.hide();
        } else if (dyConsumed < 0 && fab.getVisibility() != View.VISIBLE && !mIsSettingsScreen) {
            fab.show();
        }
    }
}
