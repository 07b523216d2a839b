/*
 * Refreshes the current user's cached friends on a background worker thread, then releases the
 * wake lock from the wakeful broadcast that started the service.
 */
package com.bratanor.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.utils.LogUtils;

public class CacheFriendsIntentService extends IntentService {

    private static final String TAG = CacheFriendsIntentService.class.getSimpleName();

    public CacheFriendsIntentService() {
        super(TAG);
    }

    public CacheFriendsIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        LogUtils.d(TAG, "CacheFriendsIntentService", "started");
        // No callback is passed, so nothing is reported back from this service; it only starts the
        // caching.
        CurrentUser.getInstance().getCachedFriends(null, false);
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
