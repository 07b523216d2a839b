package com.facebook;

import java.util.Date;

/** Stand-in for the Facebook SDK's AccessToken: a token of an account in the stand-in accounts file (FacebookAccounts). */
public final class AccessToken {

    private static final long VALIDITY_MS = 60L * 24 * 60 * 60 * 1000;

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Date expires = new Date(System.currentTimeMillis() + VALIDITY_MS);

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    /** Null until a login. */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Tells the tracking AccessTokenTrackers, on the main thread. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        AccessTokenTracker.currentAccessTokenChanged(old, accessToken);
    }

    /** Renews the current token (same account, new expiry); without a current token nothing happens. */
    public static void refreshCurrentAccessTokenAsync() {
        if (current != null) {
            setCurrentAccessToken(new AccessToken(current.token, current.userId));
        }
    }

    /** As above, then tells the callback; without a current token the refresh fails. */
    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
        if (current == null) {
            callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
            return;
        }
        refreshCurrentAccessTokenAsync();
        callback.OnTokenRefreshed(current);
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
