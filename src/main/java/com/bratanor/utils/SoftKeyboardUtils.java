/*
 * Hides or shows the on-screen keyboard through the system InputMethodManager. Hiding needs a
 * window token, taken from an activity's root view or from a given view. The view and text-field
 * versions reach the service through the SRApplication instance rather than a caller's context.
 */
package com.bratanor.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bratanor.application.SRApplication;

public class SoftKeyboardUtils {

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View currentView = activity.getWindow().getDecorView().getRootView();
        IBinder currentViewToken = currentView.getWindowToken();
        inputManager.hideSoftInputFromWindow(currentViewToken, 0);
    }

    public static void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) SRApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(EditText editText) {
        // Focus is taken before showSoftInput so the field is the view the keyboard is asked to
        // serve.
        editText.requestFocusFromTouch();
        InputMethodManager mgr = (InputMethodManager) SRApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(editText, 0);
    }
}
