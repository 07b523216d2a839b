package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the Facebook SDK (no counterpart there): the sign-in service's accounts, read from the JSON
 * file named by the system property "facebook.accounts", else stubs/facebook-accounts.json (relative to the project
 * root). Each account is {id, name, access_token, friends: [ids]}.
 */
public final class FacebookAccounts {

    /** The accounts by id, in file order. */
    public static Map<String, JSONObject> load() throws IOException, JSONException {
        String path = System.getProperty("facebook.accounts", "stubs/facebook-accounts.json");
        JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        Map<String, JSONObject> accounts = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            accounts.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
        }
        return accounts;
    }
}
