/*
 * Shows each triggered reminder as a page in a ViewPager, with a matching tab that holds the
 * sender's image. onCreate builds the views and connects tabs and pager. It then calls
 * onNewReminderTriggered, which reads the activated reminders list from shared preferences and,
 * for each id that has no page yet, consumes the reminder and adds a page through the adapter. An
 * empty list sends the user to ActivityMain instead. New intents carrying the reminder-triggered
 * action repeat that pass, and closing a page removes its id from the stored list. mIsShowing is
 * true between onResume and onStop, and each stop refreshes the triggered-reminder notification on
 * a new thread.
 */
package com.bratanor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratanor.base.BaseActivity;
import com.bratanor.fragments.FragmentPendingReminder;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.Constants.UICallbacksConstants;
import com.bratanor.utils.NotificationUtils;
import com.bratanor.utils.NotifyUtils;
import com.bratanor.utils.SharedPrefsUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ActivityPendingReminders extends BaseActivity {

    /**
     * Static, so it holds whatever the most recent onResume or onStop of any instance set.
     */
    public static boolean mIsShowing = false;

    TabLayout mTabs;
    ViewPager mPager;
    RemindersFragmentPagerAdapter mPagerAdapter;

    @Override
    protected void onNewIntentReceived(Intent intent) {
        super.onNewIntentReceived(intent);
        // A missing extra gives -1, which matches no case, so the intent is ignored here.
        int action = intent.getIntExtra("com.bratanor.action", -1);
        switch (action){
            // a reminder was triggered
            case UICallbacksConstants.ACTION_REMINDER_ADDED_TO_TRIGGERED_LIST:
                onNewReminderTriggered();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are built anew from the triggered list below, and their fragments keep the
        // reminder and callbacks in plain fields, so pages saved by the system are not restored.
        super.onCreate(null);
        setContentView(R.layout.activity_pending_reminders);
        initUiViews();
        initTabs();
        // This must come after initTabs, because it reads mPagerAdapter, which initTabs creates.
        onNewReminderTriggered();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsShowing = true;
    }


    private void initUiViews() {
        mTabs = (TabLayout) findViewById(R.id.apr_tabs);
        mPager = (ViewPager) findViewById(R.id.apr_pager);
        // Its saved state would name the pages' fragments, which are not restored.
        mPager.setSaveEnabled(false);
    }

    @Override
    protected void onStop() {
        mIsShowing = false;
        // The refresh runs on a new thread, started once per stop, after the flag is cleared.
        new Thread(mUpdateTriggeredNotificationRunnable).start();
        super.onStop();
    }

    /**
     * Holds no state, so onStop and closeFragment share this one static instance.
     */
    private static Runnable mUpdateTriggeredNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            NotificationUtils.updateReminderTriggeredNotification();
        }
    };

    private void onNewReminderTriggered() {
        Log.d("yaadm", "onNewReminderTriggered()");
        ArrayList<String> results = SharedPrefsUtils.getActivatedRemindersList();
        if (results != null)Log.d("yaadm", "post-results: "+results.toString());
        // A null or empty list opens ActivityMain in a new task and closes this screen. The return
        // also keeps the loop below from running over a null list.
        if (CollectionUtils.isEmpty(results)){
            if (results != null)Log.d("yaadm", "empty results");
            startActivity(new Intent (this, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }
        for (final String reminderId : results){
            // Ids that already have a page are skipped, so a repeated pass only adds the newly
            // triggered ones.
            if (!mPagerAdapter.contains(reminderId)){
                // The callback receives the consumed reminder, or null when none is found for the
                // id.
                ReminderObject.consumeReminder(reminderId, new ReminderObject.FindReminderCallback() {
                    @Override
                    public void done(ReminderObject reminder) {
                        if (reminder != null){
                            // Monthly and yearly reminders stay activated after consumption.
                            if (!reminder.isReminderActivated()) {
                                NotifyUtils.notifyUIOnReminderActivationChanged(reminder.getObjectId(), false);
                            }
                            // This is checked again because, if the callback arrives later,
                            // another pass may already have added the same id.
                            if (!mPagerAdapter.contains(reminderId))mPagerAdapter.addReminder(reminder);
                        } else {
                            // No entry found for reminder id
                            SharedPrefsUtils.removeFromActivatedRemindersList(reminderId);
                        }
                    }
                });
            }
        }

    }

    private void initTabs () {
        // Selecting a tab moves the pager, and the page-change listener below moves the tab back,
        // so tab i and page i stay in step.
        mTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabs));
        mPagerAdapter = new RemindersFragmentPagerAdapter(getSupportFragmentManager(), this);
        mPager.setAdapter(mPagerAdapter);
    }

    /**
     * The tag stores the object id so that removeTab can find this tab later. Picasso fills the
     * image once it loads.
     */
    private void addTab(ReminderObject reminder){
        TabLayout.Tab tab = mTabs.newTab();
        tab.setTag(reminder.getObjectId());
        View tabView = getLayoutInflater().inflate(R.layout.row_user_image, null);
        ImageView ruiImage = (ImageView) tabView.findViewById(R.id.rui_image);
        Picasso.get().load(reminder.getFieldSenderImageUri()).into(ruiImage);
        tab.setCustomView(tabView);
        mTabs.addTab(tab);
    }

    /**
     * Removes only the first tab whose tag equals the id. If no tab matches, nothing is removed.
     */
    private void removeTab (String tag){
        for (int i=0;i < mTabs.getTabCount();i++){
            if (mTabs.getTabAt(i).getTag().equals(tag)){
                mTabs.removeTabAt(i);
                break;
            }
        }
    }

    /**
     * mFragments is kept in the same order as the tabs. Every add or remove changes both, so an
     * index means the same reminder in each.
     */
    public class RemindersFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<FragmentPendingReminder> mFragments;
        private Context context;

        public RemindersFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mFragments = new ArrayList<>();
            this.context = context;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // A kept fragment reports its current index, and a removed one reports POSITION_NONE.
            // After notifyDataSetChanged, the pager therefore drops closed pages and moves the
            // ones that shifted.
            if (mFragments.contains(object))
                return mFragments.indexOf(object);

            else
                return POSITION_NONE;

        }

        public void addReminder(ReminderObject reminder){
            FragmentPendingReminder fr = FragmentPendingReminder.newInstance(reminder, new FragmentPendingReminder.FragmentCallbacks() {
                @Override
                public void closeFragment(ReminderObject reminder, FragmentPendingReminder reminderFrag) {
                    // The id leaves the stored list first, so later passes of
                    // onNewReminderTriggered do not show it again.
                    SharedPrefsUtils.removeFromActivatedRemindersList(reminder.getObjectId());
                    // A size of 1 means the closing page is the last one. The activity finishes
                    // and refreshes the notification instead of leaving an empty pager.
                    if (mFragments.size() == 1) {
                        // No other fragment to show to
                        finish();
                        new Thread(mUpdateTriggeredNotificationRunnable).start();
                    } else {
                        mFragments.remove(reminderFrag);
                        notifyDataSetChanged();
                        removeTab(reminder.getObjectId());
                    }
                }
            });
            if (!mFragments.contains(fr)){
                // The tab and the fragment are added in the same step, which keeps tab index and
                // page index aligned.
                addTab(reminder);
                mFragments.add(fr);
                notifyDataSetChanged();
            }
        }

        /**
         * The fragment is removed directly through its own FragmentManager in a transaction
         * committed here, without the superclass's saved-state handling. The superclass's cache
         * of fragments by position is then emptied, so a page that comes back or has shifted is
         * taken from mFragments again instead of the removed or stale fragment.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commit();
            restoreState(new Bundle(), null);
        }

        /**
         * Linear scan over the pages, comparing object ids. reminderId must not be null, since
         * equals is called on it.
         */
        public boolean contains(String reminderId){
            for (FragmentPendingReminder f : mFragments){
                if (reminderId.equals(f.getReminder().getObjectId())){
                    return true;
                }
            }
            return false;
        }
    }

}
