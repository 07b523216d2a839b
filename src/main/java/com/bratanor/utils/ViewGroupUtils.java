package com.bratanor.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupUtils {

    /**
     * Enables or disables the group and every view inside it, nested groups included.
     */
    public static void enableControls(ViewGroup viewGroup, boolean enable) {
        viewGroup.setEnabled(enable);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                enableControls((ViewGroup) child, enable);
            } else {
                child.setEnabled(enable);
            }
        }
    }

}
