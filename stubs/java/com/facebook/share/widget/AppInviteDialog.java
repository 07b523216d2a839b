package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

/** Stand-in for the Facebook SDK's AppInviteDialog: there is no Facebook app here, so the dialog can never show. */
public class AppInviteDialog {

    public static boolean canShow() {
        return false;
    }

    public static void show(Activity activity, AppInviteContent appInviteContent) {
    }
}
