/*
 * Builds the Graph API profile-picture URL for a user id, placing the id between a fixed prefix
 * and the large-picture suffix.
 */
package com.bratanor.utils;

public class FacebookUtils {

    private static final String FACEBOOK_URL_PREFIX = "https://graph.facebook.com/";
    private static final String FACEBOOK_URL_POSTFIX = "/picture?type=large";

    public static String getImageUrl(String userId) {
        return FACEBOOK_URL_PREFIX + userId + FACEBOOK_URL_POSTFIX;
    }
}
