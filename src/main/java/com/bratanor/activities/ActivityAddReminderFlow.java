package com.bratanor.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.bratanor.base.BaseActivity;
import com.bratanor.base.BaseFlowFragment;
import com.bratanor.fragments.FragmentSelectDetails;
import com.bratanor.fragments.FragmentSelectLocation;
import com.bratanor.fragments.FragmentSelectMembers;
import com.bratanor.fragments.FragmentSelectTime;
import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.IRequestCodes;

/**
 * Flow for a new reminder: members, then the time or the location step (chosen in the members
 * step's dialog), then the details, whose Next button sends. The steps write straight into the
 * pending reminder; this activity only moves between them and sends.
 */
public class ActivityAddReminderFlow extends BaseActivity {

    private static final int STEP_MEMBERS = 0;
    private static final int STEP_TRIGGER = 1;
    private static final int STEP_DETAILS = 2;

    private Toolbar mToolbar;

    private final FragmentSelectMembers mMembersFragment = new FragmentSelectMembers();
    private final FragmentSelectTime mTimeFragment = new FragmentSelectTime();
    private final FragmentSelectLocation mLocationFragment = new FragmentSelectLocation();
    private final FragmentSelectDetails mDetailsFragment = new FragmentSelectDetails();

    private BaseFlowFragment mCurrentFragment;
    private int mStep;
    /**
     * A ReminderObject.Trigger value, not a FLOW_* code: the two number location and time the
     * other way round.
     */
    private int mTriggerType = ReminderObject.Trigger.NONE.getValue();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every step writes into the pending reminder, so it must exist before any step is shown.
        ReminderObject.initPendingReminder();
        setContentView(R.layout.activity_add_reminder_flow);
        initAppBar();

        // The launchers' extra only presets the trigger; the members step still asks for it.
        int flow = getIntent().getIntExtra(IRequestCodes.REQUEST_FLOW, IRequestCodes.FLOW_NO_FLOW_FOUND);
        if (flow == IRequestCodes.FLOW_CREATE_LOCATION_REMINDER) {
            ReminderObject.getPendingReminder().setFieldTrigger(ReminderObject.Trigger.LOCATION);
            updateReminderTriggerType(ReminderObject.Trigger.LOCATION.getValue());
        } else if (flow == IRequestCodes.FLOW_CREATE_TIMED_REMINDER) {
            ReminderObject.getPendingReminder().setFieldTrigger(ReminderObject.Trigger.TIMED);
            updateReminderTriggerType(ReminderObject.Trigger.TIMED.getValue());
        }

        showStep(STEP_MEMBERS);
    }

    private void initAppBar() {

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            cancelFlow();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the members step with the trigger the user picked, right before it moves on.
     */
    public void updateReminderTriggerType(int triggerType) {
        mTriggerType = triggerType;
    }

    @Override
    public void onMoveToNextFragment(boolean next) {
        if (next) {
            if (mStep == STEP_DETAILS) {
                sendReminder();
            } else {
                showStep(mStep + 1);
            }
        } else {
            if (mStep == STEP_MEMBERS) {
                cancelFlow();
            } else {
                showStep(mStep - 1);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The Back key does what the current step's own Back button does.
        mCurrentFragment.getView().findViewById(R.id.far_button_back).performClick();
    }

    /**
     * Each step's fragment is added once and then only detached and attached again. It keeps its
     * state, and attaching runs its onResume, which sets its Next button again.
     */
    private void showStep(int step) {
        BaseFlowFragment fragment;
        if (step == STEP_MEMBERS) {
            fragment = mMembersFragment;
        } else if (step == STEP_TRIGGER) {
            fragment = mTriggerType == ReminderObject.Trigger.LOCATION.getValue() ? mLocationFragment : mTimeFragment;
        } else {
            fragment = mDetailsFragment;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {
            transaction.detach(mCurrentFragment);
        }
        if (fragment.isDetached()) {
            transaction.attach(fragment);
        } else {
            transaction.add(R.id.aarf_fragment_container, fragment);
        }
        // Committed now, so isDetached is current on the next step change.
        transaction.commitNow();

        mCurrentFragment = fragment;
        mStep = step;
    }

    private void sendReminder() {
        // Without a Parse user, sendReminderInBackground shows a toast and reports the failure at
        // once, so the loading dialog, which the user cannot close, is shown only for a real send.
        if (CurrentUser.isLoggedInToParse()) {
            showLoadingDialog("Sending...");
        }
        ReminderObject.getPendingReminder().sendReminderInBackground(this, new ReminderObject.SendReminderCallbacks() {

            @Override
            public void onReminderSent(boolean sent) {
                hideLoadingDialog();
                if (sent) {
                    ReminderObject.clearCurrentReminder();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    mDetailsFragment.onReminderFailedToSend();
                }
            }
        });
    }

    private void cancelFlow() {
        ReminderObject.clearCurrentReminder();
        finish();
    }

}
