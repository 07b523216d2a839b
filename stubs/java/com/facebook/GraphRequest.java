package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's GraphRequest: answers "me" ({id, name} of the token's account) and "me/friends"
 * ({data: [{id, name}]} of its friends) from the stand-in accounts file (FacebookAccounts). An unknown or missing token
 * gets a response without a JSON object. The fields parameter is ignored: id and name are always given.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final boolean friends;
    private final GraphJSONObjectCallback meCallback;
    private final GraphJSONArrayCallback friendsCallback;

    private GraphRequest(AccessToken accessToken, boolean friends, GraphJSONObjectCallback meCallback,
            GraphJSONArrayCallback friendsCallback) {
        this.accessToken = accessToken;
        this.friends = friends;
        this.meCallback = meCallback;
        this.friendsCallback = friendsCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, false, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, true, null, callback);
    }

    public void setParameters(Bundle parameters) {
    }

    public GraphResponse executeAndWait() {
        JSONObject result = null;
        try {
            Map<String, JSONObject> accounts = FacebookAccounts.load();
            JSONObject account = accessToken == null ? null : accounts.get(accessToken.getUserId());
            if (account != null && account.getString("access_token").equals(accessToken.getToken())) {
                if (friends) {
                    JSONArray data = new JSONArray();
                    JSONArray friendIds = account.getJSONArray("friends");
                    for (int i = 0; i < friendIds.length(); i++) {
                        data.put(idAndName(accounts.get(friendIds.getString(i))));
                    }
                    result = new JSONObject().put("data", data);
                } else {
                    result = idAndName(account);
                }
            }
        } catch (IOException | JSONException e) {
            // no answer: the response carries no JSON object
        }
        return new GraphResponse(result);
    }

    /** The callback runs on the main thread. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = executeAndWait();
            JSONObject result = response.getJSONObject();
            if (friends) {
                friendsCallback.onCompleted(result == null ? null : result.optJSONArray("data"), response);
            } else {
                meCallback.onCompleted(result, response);
            }
        });
    }

    private static JSONObject idAndName(JSONObject account) throws JSONException {
        return new JSONObject().put("id", account.getString("id")).put("name", account.getString("name"));
    }
}
