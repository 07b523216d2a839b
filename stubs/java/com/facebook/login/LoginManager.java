package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAccounts;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's LoginManager. Logging in shows nothing: it signs in the account that the system
 * property "facebook.account" names (an id), else the first one in the stand-in accounts file (FacebookAccounts),
 * makes its token the current one and reports to the registered callback on the main thread.
 */
public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            String id = System.getProperty("facebook.account");
            try {
                Map<String, JSONObject> accounts = FacebookAccounts.load();
                JSONObject account = id != null ? accounts.get(id) : accounts.values().iterator().next();
                if (account == null) {
                    callback.onError(new FacebookException("no Facebook account with id " + id));
                    return;
                }
                AccessToken accessToken = new AccessToken(account.getString("access_token"), account.getString("id"));
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            } catch (IOException | JSONException e) {
                callback.onError(new FacebookException("cannot read the Facebook accounts: " + e));
            }
        });
    }
}
