/*
 * Signs the user in with Facebook through Parse and returns to the caller once the follow-up sync
 * finishes. A tap on the login view checks connectivity, asks for fine location on Android M and
 * later, then starts the login through CurrentUser with the shared CallbackManager.
 * onActivityResult hands the Facebook result back to that manager. The LoginButton callback
 * exchanges the Facebook token for a Parse session and then either finishes the login or
 * broadcasts a failure. Outcomes arrive as local "com.bratanor.UICALLBACKS" broadcasts, which
 * drive the progress view, the connectivity snackbar and the final result code.
 */
package com.bratanor.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.Constants.UICallbacksConstants;
import com.bratanor.utils.IRequestCodes;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.NetworkUtils;
import com.bratanor.utils.NotifyUtils;
import com.bratanor.utils.SharedPrefsUtils;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

public class ActivityLogin extends AppCompatActivity {

    /**
     * Created in onCreate and shared by the LoginButton callback, CurrentUser.login and
     * onActivityResult, so that Facebook results reach the callback registered below.
     */
    CallbackManager mCallbackManager;
    ViewGroup      loginView;
    LoginButton    loginButton;
    View           loadingView;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 0;

    /**
     * Handles only the "com.bratanor.UICALLBACKS" action. It is registered at the end of onCreate
     * and removed in onDestroy.
     */
    private final BroadcastReceiver UICallbacks = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();
            if ("com.bratanor.UICALLBACKS".equals(intentName)) {
                onNewIntentReceived(intent);
            }
        }


    };

    private void registerUICallbacksReceiver() {
        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bratanor.UICALLBACKS");
        // Local broadcasts stay inside this app's process. The same receiver instance must be
        // passed when unregistering, which onDestroy does.
        lm.registerReceiver(UICallbacks, intentFilter);
    }

    private void unregisterUICallbacksReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UICallbacks);
    }


    @Override
    protected void onDestroy() {
        unregisterUICallbacksReceiver();
        super.onDestroy();
    }


    /**
     * Holds the snackbar currently on screen, or null once the user dismisses it with its action.
     */
    protected Snackbar mSnackBar;

    protected void hideConnectivitySnackBar() {
        if (mSnackBar != null) {
            mSnackBar.dismiss();
        }
    }

    protected void showNoConnectivitySnackBar() {
        // The previous snackbar is dismissed first, so only one stays on screen when connectivity
        // drops several times.
        hideConnectivitySnackBar();
        // Stays up until the user dismisses it or a connectivity broadcast hides it.
        mSnackBar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_internet_connection), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.ok_str), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A Snackbar dismisses itself when its action is pressed, so only the reference is
                // cleared here.
                mSnackBar = null;
            }
        }).setActionTextColor(Color.WHITE);
        mSnackBar.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mCallbackManager = CallbackManager.Factory.create();

        loginButton = (LoginButton) findViewById(R.id.login_button);

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Shows progress and disables the button while the Facebook login is open.
                // onCancel and onError turn the button back on.
                loadingView.setVisibility(View.VISIBLE);
                loginButton.setEnabled(false);

            }
        });

        loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // Exchanges the current Facebook access token for a Parse user in the background.
                ParseFacebookUtils.logInInBackground(AccessToken.getCurrentAccessToken(), new LogInCallback() {
                    @Override
                    public void done(final ParseUser user, ParseException err) {
                        Log.d("yaad","yaadm");
                        if (user != null && err == null) {
                            // Only a non-null user with no error counts as success. Any other
                            // pairing takes the failure branch and broadcasts a failed login.
                            CurrentUser.getInstance().finishLogin(user);
                        } else {
                            LogUtils.e("logInInBackground", LogUtils.TAG_FLOW_LOGIN, err);
                            NotifyUtils.notifyLoginCompletedToUI(false);
                        }

                    }
                });
            }

            @Override
            public void onCancel() {
                loginButton.setEnabled(true);
            }

            @Override
            public void onError(FacebookException e) {
                loginButton.setEnabled(true);
                Toast.makeText(ActivityLogin.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        loadingView = findViewById(R.id.loading_progress_view);

        // The progress view stays hidden until a login starts.
        loadingView.setVisibility(View.GONE);

        loginView = (ViewGroup) findViewById(R.id.la_loginView);

        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without connectivity no login starts, and the no-internet snackbar is shown
                // instead.
                if (NetworkUtils.hasConnectivity(ActivityLogin.this)) {
                    // Runtime permissions exist only from Android M, so older versions go straight
                    // to login.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(ActivityLogin.this,
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // The login continues in onRequestPermissionsResult once the user
                            // answers.
                            ActivityCompat.requestPermissions(ActivityLogin.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_LOCATION_PERMISSION);
                        } else {
                            startLoginProccess();
                        }

                    } else {
                        startLoginProccess();
                    }

                } else {
                    showNoConnectivitySnackBar();
                }
            }
        });


        registerUICallbacksReceiver();
    }

    private void startLoginProccess() {
        // Disabled so repeated taps cannot start a second login. It is turned back on only after a
        // failed login broadcast or a failed sync broadcast.
        loginView.setEnabled(false);
        loadingView.setVisibility(View.VISIBLE);
        CurrentUser.getInstance().login(this, mCallbackManager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK delivers its login result through the CallbackManager, so without this
        // forward the LoginButton callback never runs.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Tells the caller that the user left without signing in.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // save in SharedPreferences whether the Location permission was blocked
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (grantResult == PackageManager.PERMISSION_DENIED &&
                    Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                // After a denial, shouldShowRequestPermissionRationale returns false when the user
                // chose not to be asked again. For example, a denied ACCESS_FINE_LOCATION with no
                // rationale stores blocked as true, and one with a rationale stores false.
                boolean showRationale = shouldShowRequestPermissionRationale(permission);
                if (!showRationale) {
                    SharedPrefsUtils.put("key_location_p_blocked", true);
                } else {
                    SharedPrefsUtils.put("key_location_p_blocked", false);
                }
            }
        }

        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only the first result is checked, because only the location permission is
                    // requested.
                    SharedPrefsUtils.put("key_location_p_granted", true);

                } else {

                    SharedPrefsUtils.put("key_location_p_granted", false);
                }

                // The login starts whether or not the permission was granted; the stored flags
                // record the outcome.
                startLoginProccess();
            }

            break;

        }

    }

    private void onNewIntentReceived(Intent intent) {
        // An intent without the action extra reads as -1.
        int action = intent.getIntExtra("com.bratanor.action", -1);
        switch (action) {
            // connectivity changed
            case UICallbacksConstants.ACTION_CONNECTIVITY_CHANGED:
                boolean isConnected = intent.getBooleanExtra("com.bratanor.connectivity.changed.data", false);
                if (isConnected) {
                    hideConnectivitySnackBar();
                } else {
                    showNoConnectivitySnackBar();
                }
                break;

            // login finished
            case UICallbacksConstants.ACTION_LOGIN_COMPLETED:
                boolean isLoginSuccessful = intent.getBooleanExtra("com.bratanor.login.completed.data", false);
                // A successful login shows nothing here. The screen waits for the sync broadcast
                // before finishing.
                if (!isLoginSuccessful) {
                    LogUtils.toast(getString(R.string.login_failed_try_again));
                    loginView.setEnabled(true);
                    loadingView.setVisibility(View.GONE);
                }
                break;

            // sync completed
            case UICallbacksConstants.ACTION_SYNC_COMPLETED:
                // Progress is hidden as soon as the sync reports back, whether it succeeded or
                // not.
                loadingView.setVisibility(View.INVISIBLE);
                boolean isSyncSuccessful = intent.getBooleanExtra("com.bratanor.sync.completed.data", false);
                if (!isSyncSuccessful) {
                    LogUtils.toast(getString(R.string.login_failed_try_again));
                    loginView.setEnabled(true);
                } else {
                    // The caller receives RESULT_LOGIN_SUCCESS only after a successful sync, while
                    // a back press returns RESULT_CANCELED.
                    setResult(IRequestCodes.RESULT_LOGIN_SUCCESS);
                    finish();
                }
                break;

        }
    }

}
