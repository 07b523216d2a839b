package com.bratanor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.bratanor.activities.ActivityLogin;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.SharedPrefsUtils;
import com.parse.ParseTestReset;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.android.controller.ActivityController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: the app runs in Robolectric against the stubs/server backend (started by the README's test
 * command) and the Facebook stand-in. Each test gets a fresh install; the app's static state is reset between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

    /** Static fields of the app and the stand-ins that a real process would start with (class, field, value). */
    private static final Object[][] STATICS = {
            {"com.bratanor.base.BaseActivity", "mIsLoginActivityVisible", false},
            {"com.bratanor.base.BaseActivity", "mCallbackManager", null},
            {"com.bratanor.base.BaseActivity", "mLoadingDialogFragment", null},
            {"com.bratanor.base.BaseFragment", "mLoadingDialogFragment", null},
            {"com.bratanor.parse.objects.CurrentUser", "mCachedUser", null},
            {"com.bratanor.parse.objects.CurrentUser", "mCachedFriends", null},
            {"com.bratanor.parse.objects.CurrentUser", "mHasLoadedFriends", false},
            {"com.bratanor.parse.objects.GroupObject", "mGroupsCache", null},
            {"com.bratanor.parse.objects.GroupObject", "query", null},
            {"com.bratanor.parse.objects.ReminderObject", "query", null},
            {"com.bratanor.parse.objects.IgnoreListObject", "query", null},
            {"com.bratanor.parse.objects.LocationObject", "query", null},
            {"com.bratanor.utils.LogUtils", "mHasAlreadyLoggedOut", false},
            {"com.bratanor.activities.ActivityPendingReminders", "mIsShowing", false},
            {"com.bratanor.fragments.FragmentSelectLocation", "mLastKnownLocation", null},
            {"com.facebook.AccessToken", "current", null},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance", null},
    };

    protected Application app;

    @Before
    public void setUpApp() {
        // Frames run only as the clock moves, so spinning progress views don't keep the main looper busy.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void tearDownApp() throws Exception {
        ParseTestReset.destroy();
        for (Object[] s : STATICS) {
            try {
                Field field = Class.forName((String) s[0]).getDeclaredField((String) s[1]);
                field.setAccessible(true);
                field.set(null, s[2]);
            } catch (NoSuchFieldException e) {
                // the class has no such state
            }
        }
        System.clearProperty("facebook.account");
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the services that the app started, as Android would, until none is left; returns how many ran. */
    protected int runStartedServices() throws Exception {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, ++count);
        }
        return count;
    }

    /** The objects of a class on the backend that match a where clause (JSON), read with the master key. */
    protected static JSONArray backendFind(String className, String where) throws Exception {
        URL url = new URL("http://127.0.0.1:1338/parse/classes/" + className + "?where="
                + URLEncoder.encode(where, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "socialReminderApp");
        connection.setRequestProperty("X-Parse-Master-Key", "socialReminderMasterKey");
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
        }
    }

    /** Signs in through the app's login screen as the Facebook stand-in account {@code facebookId}, then syncs. */
    protected void signIn(String facebookId) throws Exception {
        System.setProperty("facebook.account", facebookId);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ActivityLogin> login = Robolectric.buildActivity(ActivityLogin.class).setup();
        login.get().findViewById(R.id.la_loginView).performClick();
        waitFor("login", () -> SharedPrefsUtils.get(SharedPrefsUtils.KEY_IS_LOGGED_IN, false));
        runStartedServices();
        waitFor("sync", () -> SharedPrefsUtils.get(SharedPrefsUtils.KEY_IS_SYNC_COMPLETED, false));
        login.pause().stop().destroy();
    }
}
