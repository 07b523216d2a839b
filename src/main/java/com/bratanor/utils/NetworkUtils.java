package com.bratanor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bratanor.parse.objects.CurrentUser;

public class NetworkUtils {
    /**
     * These are this class's own codes, not ConnectivityManager's type values.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    /**
     * Only Wi-Fi and mobile networks count as connected; any other active network type returns
     * TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Check if connected to the Internet.
     *
     * @param context Used for accessing the network service.
     * @return <b>true</b> if the user is connected to the Internet.
     */
    public static boolean hasConnectivity(Context context) {
        int status = getConnectivityStatus(context);
        if (status == TYPE_WIFI || status == TYPE_MOBILE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This acts only when connectivity differs from the stored "k_has_connectivity" state, unless
     * isForced is set. For example, stored true and now offline stores false and notifies the
     * UI, while stored true and still online does nothing.
     */
    public static void updateConnectivity(Context context, boolean isForced) {
        boolean connectivity = hasConnectivity(context);
        // Because the default is true, the first offline check notifies the UI, but the first
        // online check does nothing unless isForced is set.
        boolean isAlreadyConnected = SharedPrefsUtils.get("k_has_connectivity", true);
        if (connectivity) { // connected
            // refresh previous state.
            if (!isAlreadyConnected || isForced) {
                SharedPrefsUtils.put("k_has_connectivity", true);
                NotifyUtils.notifyConnectivityChangedToUI(true);
                // refresh parse data that depends on connectivity
                ParseUtils.setupInstallation(CurrentUser.getInstance().getFacebookUser());
                // re load Friends if there are none
                if (!CurrentUser.hasLoadedFriends()) {
                    CurrentUser.getInstance().getCachedFriends(null, false);
                }
            }

        } else { // not connected
            // refresh previous state.
            if (isAlreadyConnected || isForced) {
                SharedPrefsUtils.put("k_has_connectivity", false);
                NotifyUtils.notifyConnectivityChangedToUI(false);
            }
        }
    }
}
