/*
 * Checks a first launch of the launcher activity: with nobody signed in, it must hand over to the
 * login screen and register the device's Parse installation on the backend.
 */
package com.bratanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bratanor.activities.ActivityLogin;
import com.bratanor.activities.ActivityMain;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's first start. */
public class AppStartTest extends AppTestBase {

    @Test
    public void firstStartShowsLoginAndSavesInstallation() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();

        // The activity the main screen starts first must be the login activity.
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        // The installation is saved asynchronously, so the backend is polled until waitFor's
        // timeout; a failed request counts as not yet saved.
        waitFor("installation on the backend",
                () -> { try { return backendFind("_Installation", "{\"installationId\":\"" + id + "\"}").length() == 1; }
                        catch (Exception e) { return false; } });
    }
}
