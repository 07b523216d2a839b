package com.bratanor.custom.views;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/**
 * The root view of the floating window. The window takes keys only while the popup is open (it is
 * focusable then), so Back here closes the popup the way toggleOpenState does when open.
 */
public class FloatingPopupLinearLayout extends LinearLayout {

    private final FloatingWindowPopUp mPopUp;

    public FloatingPopupLinearLayout(Context context, FloatingWindowPopUp popUp) {
        super(context);
        mPopUp = popUp;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Acts on release; the press is consumed too so the app underneath does not get it.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mPopUp.closeContentLayout();
                mPopUp.restoreWindowPosition();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
