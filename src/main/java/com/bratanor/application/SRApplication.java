/*
 * Application entry point that runs one-time startup work in a fixed order. It records the
 * installed version code and re-runs the default notification sound setup on a first install or on
 * one chosen upgrade. It then configures the Parse backend and the Facebook SDK and updates the
 * stored GPS and location state. Last, it saves the current connectivity and announces it to the
 * UI.
 */
package com.bratanor.application;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.bratanor.parse.objects.GroupObject;
import com.bratanor.parse.objects.IgnoreListObject;
import com.bratanor.parse.objects.LocationObject;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.receivers.GpsStatusBroadcastReceiver;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.NetworkUtils;
import com.bratanor.utils.NotifyUtils;
import com.bratanor.utils.SharedPrefsUtils;
import com.bratanor.utils.SoundUtils;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

public class SRApplication extends Application {
    private static final String TAG = SRApplication.class.getSimpleName();
    /**
     * Assigned in onCreate before any other startup step, so code reached from that step can
     * already use getInstance().
     */
    private static SRApplication INSTANCE;

    /**
     * Version code whose upgrade re-runs the default notification sound setup. It is compared in
     * initVersion.
     */
    private final int SOUND_FIX = 87;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;

        initVersion();

        initParse();

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        //check if GPS&Location are on/off
        GpsStatusBroadcastReceiver.updateLocationState(SRApplication.this,true);
        GpsStatusBroadcastReceiver.updateGpsState(this);

        // The result is stored under "k_has_connectivity" and broadcast to the UI, so screens
        // start with the current network state.
        boolean hasConnectivity = NetworkUtils.hasConnectivity(this);
        SharedPrefsUtils.put("k_has_connectivity", hasConnectivity);
        NotifyUtils.notifyConnectivityChangedToUI(hasConnectivity);
    }

    private void initVersion() {
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "initVersion", e);
            return;
        }

        // The stored code only moves forward. With no stored value the default is -1, so the first
        // install sets up the sound. Upgrading from 86 to 87 sets it up again, while 86 to 88 does
        // not. If the installed code is lower than the stored one, nothing is written.
        int versionCode = pInfo.versionCode;
        int prevVersionCode = SharedPrefsUtils.get("k_version", -1);
        if (versionCode > prevVersionCode) {
            if (prevVersionCode == -1) {
                SoundUtils.initDefaultNotification(SRApplication.this);
            } else {
                if (versionCode == SOUND_FIX) {
                    SoundUtils.initDefaultNotification(SRApplication.this);
                }
            }
            SharedPrefsUtils.put("k_version", versionCode);
        }
    }

    public void initParse() {
        // Parse requires ParseObject subclasses to be registered before Parse.initialize, so these
        // four calls must stay ahead of the configuration below.
        ParseObject.registerSubclass(ReminderObject.class);
        ParseObject.registerSubclass(GroupObject.class);
        ParseObject.registerSubclass(IgnoreListObject.class);
        ParseObject.registerSubclass(LocationObject.class);

        Resources resources = getResources();

        Parse.Configuration conf = new Parse.Configuration.Builder(this)
                .applicationId(resources.getString(R.string.parse_application_id))
                .clientKey(resources.getString(R.string.parse_client_key))
                .enableLocalDataStore()
                .server(resources.getString(R.string.server_url)).build();

        // Facebook utilities, revocable sessions and the installation save below all rely on Parse
        // being initialized first.
        Parse.initialize(conf);

        ParseUser.enableRevocableSessionInBackground();
        ParseFacebookUtils.initialize(this);

        // Standard install process
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }

    public static SRApplication getInstance() {
        return INSTANCE;
    }
}
