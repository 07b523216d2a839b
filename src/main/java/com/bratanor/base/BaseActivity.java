/*
 * Abstract base for the app's activities. It listens for app-local "UICALLBACKS" broadcasts about
 * login completion, connectivity changes and re-login requests. It decides when to open the login
 * screen or log in silently. On Android M and later it tracks the location permission through
 * shared-preference flags and shows indefinite snackbars for missing internet or location access.
 * A static login guard, a static Facebook callback manager and a static loading dialog are shared
 * across all instances. A per-instance flag, true only between onResume and onPause, gates the
 * dialogs and the login retried on reconnect.
 */
package com.bratanor.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.bratanor.activities.ActivityMain;
import com.bratanor.interfaces.ParentActivityCallbacks;
import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.services.ReTriggerActivatedLocationReminders;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.ActivityUtils;
import com.bratanor.utils.Constants.UICallbacksConstants;
import com.bratanor.utils.DialogUtils;
import com.bratanor.utils.IRequestCodes;
import com.bratanor.utils.NetworkUtils;
import com.bratanor.utils.ParseUtils;
import com.bratanor.utils.SharedPrefsUtils;
import com.bratanor.utils.SoftKeyboardUtils;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

public abstract class BaseActivity extends AppCompatActivity implements ParentActivityCallbacks {
    /**
     * Request code used when the app details settings screen is opened for a location permission
     * that was blocked. No branch in onActivityResult handles it; onResume re-checks the
     * permission on return.
     */
    private static final int REQUEST_PERMISSION_SETTING = 81;
    /**
     * Request code for the runtime location permission dialog, handled in
     * onRequestPermissionsResult.
     */
    protected static final int REQUEST_LOCATION_PERMISSION = 82;

    private static boolean mTest = true;

    /**
     * Static, so across every activity the login screen is launched at most once until its result
     * arrives in onActivityResult.
     */
    private static boolean mIsLoginActivityVisible;
    /**
     * Recreated in every onCreate, so it belongs to the most recently created activity. Login
     * passes it to CurrentUser, and onActivityResult forwards results to it.
     */
    private static CallbackManager mCallbackManager;

    protected Snackbar mNoConnectivitySnackBar;
    protected Snackbar mNoLocationPermissionSnackBar;

    /**
     * Registered in onCreate and removed in onDestroy, so a paused activity still receives these
     * broadcasts.
     */
    protected final BroadcastReceiver UICallbacks = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.bratanor.UICALLBACKS".equals(intent.getAction())) {
                onNewIntentReceived(intent);
            }
        }

    };

    protected void onNewIntentReceived(Intent intent) {
        // An intent without the action extra yields -1.
        int action = intent.getIntExtra("com.bratanor.action", -1);
        switch (action) {
            // login completed
            case UICallbacksConstants.ACTION_LOGIN_COMPLETED: {
                hideLoadingDialog();
                boolean loginSuccessful = intent.getBooleanExtra("com.bratanor.login.completed.data", false);
                if (loginSuccessful == true && isVisible()) {
                }
                break;
            }
            // connectivity changed
            case UICallbacksConstants.ACTION_CONNECTIVITY_CHANGED: {
                // When the connection returns, a login is tried only by a visible activity, and
                // only after the first sync. Activities in the background do not start their own
                // logins.
                boolean hasInternet = intent.getBooleanExtra("com.bratanor.connectivity.changed.data",
                        false);
                if (hasInternet == true) {
                    hideConnectivitySnackBar();
                    boolean isSyncCompleted = SharedPrefsUtils.get("k_is_sync_completed",
                            false);
                    if (isSyncCompleted == true && isVisible() == true) {
                        loginIfNeeded(this);
                    }
                } else {
                    showNoConnectivitySnackBar();
                }
                break;
            }
            // re-login
            case UICallbacksConstants.ACTION_REQUEST_LOGIN: {
                // Unlike the connectivity case, this one does not check visibility.
                boolean isSyncCompleted = SharedPrefsUtils.get("k_is_sync_completed",
                        false);
                if (isSyncCompleted == true) {
                    loginIfNeeded(this);
                }
                break;
            }
        }
    }

    protected void hideConnectivitySnackBar() {
        if (mNoConnectivitySnackBar != null) {
            mNoConnectivitySnackBar.dismiss();
        }
    }

    protected void showNoConnectivitySnackBar() {
        // Any earlier snackbar is dismissed first, so at most one is tracked.
        hideConnectivitySnackBar();

        // Prefers the coordinator layout when the screen has one and falls back to the root
        // content view otherwise.
        View view = findViewById(R.id.coordinator_layout);
        if (view == null) {
            view = findViewById(android.R.id.content);
        }
        mNoConnectivitySnackBar = Snackbar.make(view, getString(R.string.no_internet_connection),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.ok_str), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clicking the action dismisses the snackbar itself; here only the
                        // reference is cleared.
                        mNoConnectivitySnackBar = null;
                    }
                })
                .setActionTextColor(Color.WHITE);
        mNoConnectivitySnackBar.show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == REQUEST_LOCATION_PERMISSION) {
                // An empty grantResults array, as after a cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SharedPrefsUtils.put("key_location_p_granted", true);
                    // onResume runs after this and sees the flag already set, so the reminders are
                    // restarted here.
                    startService(new Intent(this, ReTriggerActivatedLocationReminders.class));
                    hideNoLocationPermissionSnackBar();
                } else {
                    SharedPrefsUtils.put("key_location_p_granted", false);
                    showNoLocationPermissionSnackBar();
                }
            }

            // grantResults is indexed in step with permissions. On a denied fine location
            // permission, a false rationale answer is recorded as "blocked", so the snackbar
            // action then opens app settings instead of asking again. When the rationale is shown
            // again, a previously set blocked flag starts the location reminders service, and the
            // flag is cleared.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int permissionGrant = grantResults[i];
                if (permissionGrant == PackageManager.PERMISSION_DENIED) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            SharedPrefsUtils.put("key_location_p_blocked", true);
                        } else {
                            boolean isLocationPermissionBlockedShown = SharedPrefsUtils.get(
                                    "key_location_p_blocked", false);

                            if (isLocationPermissionBlockedShown == true) {
                                startService(new Intent(this, ReTriggerActivatedLocationReminders.class));
                            }
                            SharedPrefsUtils.put("key_location_p_blocked", false);
                        }
                    }
                }
            }
        }
    }

    protected void hideNoLocationPermissionSnackBar() {
        if (mNoLocationPermissionSnackBar != null) {
            mNoLocationPermissionSnackBar.dismiss();
        }
    }

    protected void showNoLocationPermissionSnackBar() {
        // Only ActivityMain shows this snackbar; other activities return without doing anything.
        if (!(this instanceof ActivityMain)) {
            return;
        }

        hideNoLocationPermissionSnackBar();

        View view = findViewById(R.id.coordinator_layout);
        if (view == null) {
            view = findViewById(android.R.id.content);
        }
        mNoLocationPermissionSnackBar = Snackbar.make(view,
                getString(R.string.no_location_service), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.enable_str), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // While the permission is still missing, a blocked permission sends the
                        // user to this app's settings page. Otherwise the system dialog is
                        // requested again, and its answer arrives in onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int permissionCheck = ContextCompat.checkSelfPermission(BaseActivity.this,
                                    Manifest.permission.ACCESS_FINE_LOCATION);
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                boolean isLocationPermissionBlockedShown = SharedPrefsUtils.get(
                                        "key_location_p_blocked", false);
                                if (isLocationPermissionBlockedShown == true) {
                                    Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    i.setData(Uri.fromParts("package",
                                            BaseActivity.this.getPackageName(), null));
                                    startActivityForResult(i, REQUEST_PERMISSION_SETTING);
                                } else {
                                    ActivityCompat.requestPermissions(BaseActivity.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            REQUEST_LOCATION_PERMISSION);
                                }
                            }
                        }
                        mNoLocationPermissionSnackBar = null;
                    }
                }).setActionTextColor(Color.WHITE);
        mNoLocationPermissionSnackBar.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before loginIfNeeded, which hands this manager to the Facebook-backed login.
        mCallbackManager = CallbackManager.Factory.create();
        registerUICallbacksReceiver();

        loginIfNeeded(this);
    }

    /**
     * Static and synchronized on the class, so concurrent callers from different activities cannot
     * both pass the guard check. Before the first sync completes, the login screen is opened once.
     * After sync, a silent login runs only when the Parse user is missing or the token is invalid,
     * and only if online; offline, the later connectivity broadcast retries. When this is called
     * from onCreate the visible flag is still false, so the loading dialog is skipped there.
     */
    private static synchronized void loginIfNeeded(BaseActivity activity) {
        boolean isSyncCompleted = SharedPrefsUtils.get("k_is_sync_completed", false);
        if (isSyncCompleted == false) {
            if (mIsLoginActivityVisible == false) {
                mIsLoginActivityVisible = true;
                ActivityUtils.startLoginActivity(activity);
            }
        } else {
            boolean requiresNewToken = ParseUtils.isAccessTokenInvalid();
            if (CurrentUser.isLoggedInToParse() == false || requiresNewToken == true) {
                boolean connectivity = NetworkUtils.hasConnectivity(activity);
                if (connectivity == true) {
                    activity.showLoadingDialog("Logging in...");
                    CurrentUser.getInstance().login(activity, mCallbackManager);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login results must reach the SDK through the callback manager whatever the
        // request code is.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // onboarding
            case IRequestCodes.REQUEST_LOGIN: {
                //Help's to reset;
                mIsLoginActivityVisible = false;
                boolean isReLogin = resultCode == IRequestCodes.RESULT_LOGIN_SUCCESS;
                // Finish unless the login flow asked to continue
                if (!isReLogin) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration made in onCreate.
        unregisterUICallbacksReceiver();
        super.onDestroy();
    }

    private void registerUICallbacksReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bratanor.UICALLBACKS");
        lbm.registerReceiver(UICallbacks, filter);
    }

    private void unregisterUICallbacksReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(UICallbacks);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The visible flag is true only between onResume and onPause; isVisible() reads it.
        mIsVisible = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionLocationCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            // "key_location_p_granted" holds the state seen at the last check, so the reminders
            // service starts only on a change from missing to granted. For example, if the user
            // grants access in settings and returns, the flag is false, so the service starts and
            // the flag becomes true. The next resume finds it true and starts nothing.
            if (permissionLocationCheck != PackageManager.PERMISSION_GRANTED) {
                boolean isLocationPermissionGrantedShown = SharedPrefsUtils.get(
                        "key_location_p_granted", false);
                SharedPrefsUtils.put("key_location_p_granted", false);
                showNoLocationPermissionSnackBar();
            } else {
                boolean isLocationPermissionGrantedShown = SharedPrefsUtils.get(
                        "key_location_p_granted", false);
                if (isLocationPermissionGrantedShown == false) {
                    // Permission newly granted: re-trigger active location reminders
                    Intent i = new Intent(this, ReTriggerActivatedLocationReminders.class);
                    startService(i);
                }
                SharedPrefsUtils.put("key_location_p_granted", true);
                hideNoLocationPermissionSnackBar();
            }
        }
    }

    protected boolean isVisible() {
        return mIsVisible;
    }

    private boolean mIsVisible = false;

    // Loading Dialog

    private static DialogFragment mLoadingDialogFragment;

    protected void showLoadingDialog(final CharSequence loadingMessage) {
        // Nothing is shown unless the activity is between onResume and onPause.
        if (!isVisible()) {
            return;
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SRDialogTheme) {

            @Override
            protected void onBuildDone(Dialog dialog) {
                super.onBuildDone(dialog);
                // The dialog cannot be cancelled by touch or back, so only hideLoadingDialog
                // removes it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView textView = (TextView) dialog.findViewById(R.id.loading_view_text);
                textView.setText(loadingMessage);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

        };

        builder.contentView(R.layout.loading_view);
        // A dialog still showing is dismissed first, as only the newest one is kept to be hidden.
        hideLoadingDialog();
        mLoadingDialogFragment = DialogFragment.newInstance(builder);
        mLoadingDialogFragment.show(getSupportFragmentManager(), null);
    }

    protected void hideLoadingDialog() {
        if (mLoadingDialogFragment != null) {
            // dismissAllowingStateLoss still works after the activity's state has been saved, for
            // example when login completes in the background.
            mLoadingDialogFragment.dismissAllowingStateLoss();
            mLoadingDialogFragment = null;
        }
    }

    //show custom dialog

    public void showDialogShare() {
        if (!isVisible()) {
            return;
        }
        DialogUtils.showShareDialog(this);
    }

    @Override
    public void finish() {
        // The keyboard is hidden before every finish, including the one after a login result.
        SoftKeyboardUtils.hideSoftKeyboard(this);
        super.finish();
    }

    /**
     * These ParentActivityCallbacks defaults do nothing; subclasses override them to react to
     * fragment events.
     */
    @Override
    public void onKeyboardHidden() {
    }

    @Override
    public void onKeyboardShown() {
    }

    @Override
    public void onMoveToNextFragment(boolean next) {
    }

}
