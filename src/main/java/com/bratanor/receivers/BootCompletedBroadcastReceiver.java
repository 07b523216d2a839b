/*
 * Hands device-boot work to the boot intent service while holding a wake lock. Broadcasts with any
 * other action are ignored.
 */
package com.bratanor.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bratanor.services.BootCompletedIntentService;
import com.bratanor.utils.LogUtils;

public class BootCompletedBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = BootCompletedBroadcastReceiver.class
            .getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d(TAG, "BootCompletedBroadcastReceiver", "started");

        // The start line is logged before this check, so non-boot broadcasts still produce a log
        // entry.
        if(!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }

        startWakefulService(context,
                new Intent(context, BootCompletedIntentService.class));
    }
}
