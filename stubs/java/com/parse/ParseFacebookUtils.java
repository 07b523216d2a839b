package com.parse;

import android.content.Context;

import com.facebook.AccessToken;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import bolts.Task;

/**
 * Stand-in for ParseFacebookUtils (parsefacebookutils-v4), whose served build needs the real Facebook SDK: logs in to
 * Parse with a stand-in Facebook token through the real Parse SDK (the "facebook" auth data).
 */
public final class ParseFacebookUtils {

    public static void initialize(Context context) {
    }

    /** The callback runs on the main thread. */
    public static Task<ParseUser> logInInBackground(AccessToken accessToken, LogInCallback callback) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> authData = new HashMap<>();
        authData.put("id", accessToken.getUserId());
        authData.put("access_token", accessToken.getToken());
        authData.put("expiration_date", format.format(accessToken.getExpires()));
        return ParseTaskUtils.callbackOnMainThreadAsync(ParseUser.logInWithInBackground("facebook", authData), callback);
    }
}
