/*
 * Focusable popup that inflates a layout, matches the width of its anchor's parent and appears
 * directly above the anchor, left-aligned with that parent. Its background is transparent.
 */
package com.bratanor.base;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopUp extends PopupWindow {
    Context mContext;
    View mAnchorView;
    View mAnchorParent;
    View mLayout;

    public BasePopUp(Context mContext, View mAnchorView, int layoutResourceId) {
        super(mContext);

        this.mContext = mContext;
        this.mAnchorView = mAnchorView;
        this.mAnchorParent = (View) this.mAnchorView.getParent();
        this.mLayout = LayoutInflater.from(mContext).inflate(layoutResourceId, null);

        this.setContentView(this.mLayout);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // The width is read once, here, from the parent's current size.
        this.setWidth(this.mAnchorParent.getWidth());
        this.setBackgroundDrawable(new ColorDrawable(0));
        this.setFocusable(true);
        this.setOutsideTouchable(false);
    }

    public void show() {
        // The content is measured first because its height is needed for the vertical offset. The
        // x offset moves the popup back to the parent's left edge. The y offset raises it by the
        // anchor's height plus its own, so it sits just above the anchor. For example, with an
        // anchor 48 high and content 120 high, the y offset is -168.
        this.getContentView().measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        this.showAsDropDown(mAnchorView,
                -this.mAnchorView.getLeft(),
                -(this.mAnchorView.getHeight() + this.getContentView().getMeasuredHeight()));
    }
}
