/*
 * A home screen with two cards and an invite button. Each card starts ActivityAddReminderFlow with
 * a different REQUEST_FLOW value, and the invite button opens InviteUtils' request dialog.
 * initUiViews looks up the views, and initUiFunctionality, which needs them found first, sets
 * their click handlers. updateLoggedInState runs on every resume and on the sync-completed and
 * login-completed actions from onNewIntentReceived.
 */
package com.bratanor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanor.activities.ActivityAddReminderFlow;
import com.bratanor.base.BaseFragment;
import com.bratanor.interfaces.OnUserReadCallback;
import com.bratanor.interfaces.SoftKeyboardStateCallbacks;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.Constants.UICallbacksConstants;
import com.bratanor.utils.IRequestCodes;
import com.bratanor.utils.InviteUtils;

/**
 * The class implements View.OnClickListener, but the click handlers set in initUiFunctionality are
 * separate anonymous listeners, not this one.
 */
public class FragmentMainHome extends BaseFragment implements View.OnClickListener, SoftKeyboardStateCallbacks, OnUserReadCallback {
    private final String TAG = FragmentMainHome.class.getSimpleName();
    private static boolean mWasLoggedInInThePast = false;
    private TextView mTitleTextView;
    private ImageView profilePictureView;
    private ViewGroup mInviteButton;
    private ViewGroup mInviteContainer;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, for
     * example after a configuration change.
     */
    public FragmentMainHome() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, R.layout.fragment_main_home_fragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void preUiInit() {
    }

    View mLocationButton, mTimedButton;

    @Override
    public void initUiViews() {
        // initUiFunctionality dereferences these views, so this must run first; an id missing from
        // the layout fails there with a NullPointerException.
        mLocationButton = thisView.findViewById(R.id.mf_card_new_location_reminder);
        mTimedButton = thisView.findViewById(R.id.mf_card_new_time_reminder);
        mTitleTextView = (TextView) thisView.findViewById(R.id.mf_top_title);
        profilePictureView = (ImageView) thisView.findViewById(R.id.mf_selection_profile_pic);
        mInviteContainer = (ViewGroup) thisView.findViewById(R.id.fm_invite_container);
        mInviteButton = (ViewGroup) thisView.findViewById(R.id.mf_invite_friends);
    }

    @Override
    public void initUILooks() {

    }

    @Override
    public void initUiFunctionality() {
        // Each tap builds a fresh intent with getActivity() as its context, so the fragment must
        // be attached when the card is clicked.
        mLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newReminderIntent = new Intent(getActivity(), ActivityAddReminderFlow.class);
                // The flow activity tells this location card and the timed card below apart by
                // this value.
                newReminderIntent.putExtra(IRequestCodes.REQUEST_FLOW, IRequestCodes.FLOW_CREATE_LOCATION_REMINDER);
                startActivity(newReminderIntent);
            }
        });

        mTimedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newReminderIntent = new Intent(getActivity(), ActivityAddReminderFlow.class);
                newReminderIntent.putExtra(IRequestCodes.REQUEST_FLOW, IRequestCodes.FLOW_CREATE_TIMED_REMINDER);
                startActivity(newReminderIntent);
            }
        });

        mInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteUtils.sendRequestDialog(getActivity());
            }
        });
    }

    @Override
    public void postUiInit() {

    }

    @Override
    protected void onNewIntentReceived(Intent newIntent) {
        // A missing action extra reads as -1.
        int action = newIntent.getIntExtra("com.bratanor.action", -1);

        switch (action) {
            // Both sync completed and login completed refresh the logged-in state here. In the
            // groups screen, sync completed instead reloads the list.
            case UICallbacksConstants.ACTION_SYNC_COMPLETED:
                newIntent.getBooleanExtra("com.bratanor.login.completed.data", false);
                updateLoggedInState();
                break;
            case UICallbacksConstants.ACTION_LOGIN_COMPLETED:
                updateLoggedInState();
                break;
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Unlike in the groups screen, this override and the keyboard ones below don't call super, so
     * BaseFragment's own handling of these events does not run here.
     */
    @Override
    public void onVisibilityChanged(boolean show) {
    }

    @Override
    public void onKeyboardShown() {

    }

    @Override
    public void onKeyboardHidden() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also refreshed on every resume, not only on the login and sync actions.
        updateLoggedInState();
    }

    private void updateLoggedInState() {
    }

    @Override
    public void onUserReady() {
    }
}
