/*
 * Computes how much vertical space a list holder's content view can fill: the window height minus
 * the holder item's measured height and the top and bottom margins of both the item and the
 * content view.
 */
package com.bratanor.utils;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bratanor.base.BaseViewHolder;

public class ListsUtils {

    public static int getContentViewMeasuredHeight(BaseViewHolder holder, int windowHeight) {
        int contentLayoutMargins = 0;

        View itemView = holder.ItemView;
        View contentView = holder.contentView;

        // Margins are read only when the item's parent is a RelativeLayout or LinearLayout, and
        // contentView's params are cast to that same class; under any other parent the margins
        // count as zero.
        if (itemView.getParent() instanceof RelativeLayout) {
            RelativeLayout.LayoutParams itemLayoutParams = (RelativeLayout.LayoutParams)itemView.getLayoutParams();
            RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams)contentView.getLayoutParams();

            int itemLayoutMarginBottom = itemLayoutParams.bottomMargin;
            int itemLayoutMarginTop = itemLayoutParams.topMargin;
            int contentLayoutMarginBottom = contentLayoutParams.bottomMargin;
            int contentLayoutMarginTop = contentLayoutParams.topMargin;

            contentLayoutMargins = itemLayoutMarginBottom + itemLayoutMarginTop + contentLayoutMarginBottom + contentLayoutMarginTop;

        } else if (itemView.getParent() instanceof LinearLayout) {
            LinearLayout.LayoutParams itemLayoutParams = (LinearLayout.LayoutParams)itemView.getLayoutParams();
            LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams)contentView.getLayoutParams();

            int itemLayoutMarginBottom = itemLayoutParams.bottomMargin;
            int itemLayoutMarginTop = itemLayoutParams.topMargin;
            int contentLayoutMarginBottom = contentLayoutParams.bottomMargin;
            int contentLayoutMarginTop = contentLayoutParams.topMargin;

            contentLayoutMargins = itemLayoutMarginBottom + itemLayoutMarginTop + contentLayoutMarginBottom + contentLayoutMarginTop;
        }

        int itemHeight = holder.ItemView.getMeasuredHeight();
        // For example, windowHeight 1920, item height 300 and margins 10+10+20+20 give 1920-300-60
        // = 1560; the result is not clamped, so it can go negative, and an item that has not been
        // measured yet counts as 0 high.
        return windowHeight - itemHeight - contentLayoutMargins;
    }


}
