/*
 * Main screen that hosts three pages, reminders, groups and settings, in a ViewPager with icon
 * tabs from SmartTabLayout. Selecting a page updates the title text and the floating action
 * button. On reminders the button starts the add-reminder flow, on groups it opens group editing,
 * and on settings it is hidden. The toolbar's plus and share buttons work on every page. Back
 * presses go first to the fragment on the current page, and a logout broadcast returns the pager
 * to the reminders page.
 */
package com.bratanor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanor.base.BaseActivity;
import com.bratanor.base.BaseFragment;
import com.bratanor.custom.views.ScrollAwareFABBehavior;
import com.bratanor.fragments.FragmentMainGroups;
import com.bratanor.fragments.FragmentMainReminders;
import com.bratanor.fragments.FragmentMainSettings;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.Constants.UICallbacksConstants;
import com.bratanor.utils.NetworkUtils;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class ActivityMain extends BaseActivity {

    protected static final String TAG = ActivityMain.class.getSimpleName();

    private CoordinatorLayout mCoordinatorLayout;
    private SmartTabLayout tabs;
    private ViewPager pager;
    private FragmentPagerItems pages;
    private FragmentPagerItemAdapter fragmentAdapter;
    private Toolbar toolbar;
    private TextView fragmentTitle;
    /**
     * These positions must match the order in which pages are added in initUiFunctionality and the
     * icon switch in the tab provider.
     */
    private final int POSITION_REMINDERS = 0;
    private final int POSITION_GROUPS = 1;
    private final int POSITION_SETTINGS = 2;
    private FloatingActionButton mFloatingActionButton;
    private View mShare, mNewReminder;

    @Override
    protected void onNewIntentReceived(Intent intent) {
        // An intent without the action extra reads as -1. Every intent is still passed on to the
        // base class after this switch.
        int action = intent.getIntExtra("com.bratanor.action", -1);
        switch (action) {
            // logout completed: show the reminders page
            case UICallbacksConstants.ACTION_LOGOUT_COMPLETED:
                if (pager != null) {
                    pager.setCurrentItem(POSITION_REMINDERS);
                }
                break;
        }
        super.onNewIntentReceived(intent);
    }

    @Override
    public void onBackPressed() {
        int position = pager.getCurrentItem();
        // findViewById with the pager's id returns the pager itself, so its id is what builds the
        // tag.
        View currentFragView = findViewById(pager.getId());
        // A FragmentPagerAdapter tags its fragments "android:switcher:<container id>:<position>".
        // For example, a pager id of 5 on page 1 looks up "android:switcher:5:1".
        BaseFragment fragCurrent = (BaseFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + currentFragView.getId() + ":" + position);


        // The fragment's onBackPressed returns true when it consumed the press. Otherwise, or when
        // no fragment is found, the activity handles the press normally.
        if (fragCurrent != null) {
            boolean handled = fragCurrent.onBackPressed();
            if (!handled) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, ahead of any view setup.
        NetworkUtils.updateConnectivity(this, true);
        setContentView(R.layout.activity_main);
        initUi();
    }

    private void initUi() {
        // Views must be looked up before initUiFunctionality wires them.
        initUiViews();
        initUiFunctionality();
        initUILooks();
        postInitUi();
    }

    private void initUiFunctionality() {
        // The page listener is attached later and reacts only to page changes, so the button is
        // set up for the reminders page here, before any page is selected.
        setFloatingActionButtonForPosition(POSITION_REMINDERS);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mNewReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityAddReminderFlow();
            }
        });

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogShare();
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                // Guards against a page change arriving before the page list is built.
                if (pages == null) {
                    return;
                }

                FragmentPagerItem page = pages.get(position);
                if (page != null) {
                    // An empty title clears the title text rather than leaving the previous page's
                    // title in place.
                    String title = page.getTitle().toString();
                    if (!TextUtils.isEmpty(title)) {
                        fragmentTitle.setText(title);
                    } else {
                        fragmentTitle.setText("");
                    }
                }
                // customizing the floating button, depending on what fragment we are at...
                setFloatingActionButtonForPosition(position);
            }

            // Called when the scroll state changes:

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabs.setCustomTabView(new SmartTabLayout.TabProvider() {

            // The inflater is created once per provider and reused for each tab.
            final LayoutInflater inflater = LayoutInflater.from(tabs.getContext());

            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                ImageView icon = (ImageView) inflater.inflate(R.layout.main_screen_tab_icon, container, false);
                switch (position) {
                    case POSITION_REMINDERS:
                        icon.setImageResource(R.drawable.ic_icon_reminder_white);
                        break;
                    case POSITION_GROUPS:
                        icon.setImageResource(R.drawable.ic_icon_groups_white);
                        break;
                    case POSITION_SETTINGS:
                        icon.setImageResource(R.drawable.ic_icon_settings_white);
                        break;
                    default:
                        // Only three pages are added, so positions 0 to 2 are the only ones
                        // expected.
                        throw new IllegalStateException("Invalid position: " + position);
                }
                return icon;
            }
        });

        pages = new FragmentPagerItems(this);
        pages.add(FragmentPagerItem.of(getString(R.string.reminders), FragmentMainReminders.class));
        pages.add(FragmentPagerItem.of(getString(R.string.groups), FragmentMainGroups.class));
        pages.add(FragmentPagerItem.of(getString(R.string.settings), FragmentMainSettings.class));

        // FragmentPagerItemAdapter creates each page's fragment from the class given above.
        fragmentAdapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);

        pager.setAdapter(fragmentAdapter);

        // Must follow setAdapter, because the tab layout builds its tabs from the pager's adapter.
        tabs.setViewPager(pager);
    }

    private void setFloatingActionButtonForPosition(int position) {
        switch (position) {
            case POSITION_REMINDERS:
                // This static flag is shared with ScrollAwareFABBehavior. It is set true on the
                // settings page and false on the others.
                ScrollAwareFABBehavior.mIsSettingsScreen = false;
                mFloatingActionButton.show();
                // Each call replaces the button's click listener, so the button acts for the page
                // selected last.
                mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        startActivityAddReminderFlow();
                    }
                });
                break;
            case POSITION_GROUPS:
                ScrollAwareFABBehavior.mIsSettingsScreen = false;
                mFloatingActionButton.show();
                mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent groupIntent = new Intent(ActivityMain.this, ActivityEditGroup.class);
                        startActivity(groupIntent);
                    }
                });
                break;
            case POSITION_SETTINGS:
                // No listener is set here. The button stays hidden until the reminders or groups
                // page is selected.
                mFloatingActionButton.hide();
                ScrollAwareFABBehavior.mIsSettingsScreen = true;
                break;
        }
    }

    private void initUiViews() {
        tabs = (SmartTabLayout) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        fragmentTitle = (TextView) findViewById(R.id.am_fragment_title);
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.am_fab);
        mShare = findViewById(R.id.tb_share);
        mNewReminder = findViewById(R.id.tb_plus);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    private void initUILooks() {

    }

    private void postInitUi() {
    }

    @Override
    public void onKeyboardShown() {
        super.onKeyboardShown();
    }

    @Override
    public void onKeyboardHidden() {
        super.onKeyboardHidden();
    }

    private void startActivityAddReminderFlow() {
        Intent reminderIntent = new Intent(this, ActivityAddReminderFlow.class);
        startActivity(reminderIntent);
    }

}
