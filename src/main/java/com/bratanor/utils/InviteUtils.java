/*
 * Shows Facebook's app invite dialog with the app link and preview image URLs taken from string
 * resources. It does this only when AppInviteDialog.canShow() reports that the dialog is
 * available, and otherwise does nothing.
 */
package com.bratanor.utils;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.bratanor.socialreminder.R;

public class InviteUtils {

    protected static final String TAG = InviteUtils.class.getSimpleName();

    public static void sendRequestDialog(Activity activity) {
        if (AppInviteDialog.canShow()) {
            AppInviteContent inviteContent = new AppInviteContent.Builder()
                    .setApplinkUrl(activity.getString(R.string.app_link_url))
                    .setPreviewImageUrl(activity.getString(R.string.app_preview_image_url))
                    .build();
            AppInviteDialog.show(activity, inviteContent);
        }
    }
}
