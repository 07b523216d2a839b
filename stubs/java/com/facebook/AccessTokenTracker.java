/*
 * Stub: trackers sit in one static list from construction, and each change is posted to the main
 * looper for them.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Facebook SDK's AccessTokenTracker: tracks from construction, hears of changes on the main thread. */
public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> tracking = new ArrayList<>();

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (!tracking.contains(this)) {
            tracking.add(this);
        }
    }

    public void stopTracking() {
        tracking.remove(this);
    }

    static void currentAccessTokenChanged(final AccessToken oldAccessToken, final AccessToken currentAccessToken) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AccessTokenTracker tracker : new ArrayList<>(tracking)) {
                tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
            }
        });
    }
}
