/*
 * Builds a URL for a profile image from a Facebook id via FacebookUtils; a malformed address is
 * logged and yields null.
 */
package com.bratanor.utils;

import java.net.MalformedURLException;
import java.net.URL;

public class UserUtils {

    private static final String TAG = UserUtils.class.getSimpleName();

    public static URL getFacebookImageUri(String facebookId) {
        URL uri = null;
        try {
            uri = new URL(FacebookUtils.getImageUrl(facebookId));
        } catch (MalformedURLException e) {
            LogUtils.e(TAG, LogUtils.TAG_RECEIVE_REMINDER, e);
        }
        return uri;
    }
}
