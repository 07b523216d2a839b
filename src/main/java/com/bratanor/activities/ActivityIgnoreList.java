/*
 * Lets the user pick friends to ignore and saves that choice. onCreate looks up the views, wires
 * the search box and the update button, then fills the friend suggestions from the cache and loads
 * the stored ignore list into the selected-friends list. Picking a suggestion adds that friend to
 * the selected adapter, and pressing update closes the screen and saves every selected friend in
 * the background. A successful login or regained connectivity runs both loads again.
 */
package com.bratanor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bratanor.adapters.FriendsAutoCompleteAdapter;
import com.bratanor.adapters.SelectedFriendsListAdapter;
import com.bratanor.base.BaseActivity;
import com.bratanor.custom.objects.FriendObject;
import com.bratanor.parse.objects.IgnoreListObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.Constants.UICallbacksConstants;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.SoftKeyboardUtils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class ActivityIgnoreList extends BaseActivity {

    private static final String TAG = ActivityIgnoreList.class.getSimpleName();
    private Toolbar mToolbar;
    View mUpdateButton;
    ListView mSelectedFriendsListView;
    AppCompatAutoCompleteTextView mSearchFriendTextView;
    SelectedFriendsListAdapter mSelectedFriendsListAdapter;

    FriendsAutoCompleteAdapter mFriendsAutoCompleteAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be found before initUiFunctionality attaches adapters and listeners to them.
        // That method must also create the suggestions adapter before loadAutoCompleteTextView
        // fills it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignore_list);
        initAppBar();
        initUiViews();
        initUiFunctionality();
        loadAutoCompleteTextView();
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
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadAutoCompleteTextView() {
        // Each call reloads both the cached friend suggestions and the stored ignore list, so it
        // can run again after a login or a reconnect.
        mFriendsAutoCompleteAdapter.loadCachedFriends(this);

        loadIgnoreList();
    }

    private void initUiFunctionality() {

        mFriendsAutoCompleteAdapter = new FriendsAutoCompleteAdapter(this, new ArrayList<FriendObject>());
        // An empty list until loadIgnoreList replaces it, so a friend can be picked before the
        // load ends.
        mSelectedFriendsListAdapter = new SelectedFriendsListAdapter(this, new ArrayList<FriendObject>());
        mSearchFriendTextView.setAdapter(mFriendsAutoCompleteAdapter);
        // A threshold of 1 shows suggestions after the first typed character.
        mSearchFriendTextView.setThreshold(1);

        mSearchFriendTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendObject friend = mFriendsAutoCompleteAdapter.getItem(position);
                // A friend for which the selected adapter already reports a non-negative position
                // is not added a second time. The search text is cleared either way.
                if (mSelectedFriendsListAdapter.getPosition(friend) < 0) {
                    mSelectedFriendsListAdapter.add(friend);
                    mSelectedFriendsListAdapter.notifyDataSetChanged();
                }
                mSearchFriendTextView.setText("");
            }
        });


        mUpdateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Copies the adapter's items, in display order, into a new list, so the save works
                // from the selection as it stood when the activity finished.
                ArrayList<FriendObject> selectedFriends = new ArrayList<>();
                for (int i = 0; i < mSelectedFriendsListAdapter.getCount(); i++) {
                    selectedFriends.add(mSelectedFriendsListAdapter.getItem(i));
                }

                SoftKeyboardUtils.hideSoftKeyboard(ActivityIgnoreList.this);
                // The screen closes at once without waiting for the save. The save runs in the
                // background, and its callback reports only a failure, by toast and log; a success
                // is silent.
                finish();
                IgnoreListObject.saveIgnoredFriendsList(new SaveCallback() {

                    @Override
                    public void done(ParseException e) {

                        if (e != null) {
                            LogUtils.toast(getString(R.string.failed_to_save_ignore_list));
                            LogUtils.e(TAG, LogUtils.TAG_SAVE_IGNORE_LIST_TO_LOCAL_DB, e);
                        }

                    }
                }, selectedFriends);

            }
        });

    }

    private void initUiViews() {
        mUpdateButton = findViewById(R.id.sf_update_button);
        mSelectedFriendsListView = (ListView) findViewById(R.id.sf_ignored_list);
        mSearchFriendTextView = (AppCompatAutoCompleteTextView) findViewById(R.id.sf_search_edittext);
    }

    @Override
    protected void onNewIntentReceived(Intent intent) {
        // An intent without the action extra reads as -1.
        int code = intent.getIntExtra("com.bratanor.action", -1);
        switch (code) {
            // login finished
            case UICallbacksConstants.ACTION_LOGIN_COMPLETED:
                boolean isLoginSuccessful = intent.getBooleanExtra("com.bratanor.login.completed.data", false);
                // A failed login or lost connectivity leaves both lists as they are.
                if (isLoginSuccessful) {
                    loadAutoCompleteTextView();
                }
                break;

            // connectivity changed
            case UICallbacksConstants.ACTION_CONNECTIVITY_CHANGED:
                boolean hasConnectivity = intent.getBooleanExtra("com.bratanor.connectivity.changed.data", false);
                if (hasConnectivity) {
                    loadAutoCompleteTextView();
                }
                break;

        }

    }

    private void loadIgnoreList() {

        IgnoreListObject.getIgnoredFriendsList(new FindCallback<IgnoreListObject>() {

            @Override
            public void done(List<IgnoreListObject> parseList, ParseException e) {

                // On failure the error is logged and its message shown, and the current selected
                // adapter is kept.
                if (e != null) {
                    LogUtils.e(TAG, null, e);
                    LogUtils.toast(e.getMessage());
                    return;
                }

                ArrayList<FriendObject> list = new ArrayList<>();

                for (int i = 0; i < parseList.size(); i++) {
                    // Each stored entry becomes a FriendObject built from its id and name fields.
                    list.add(new FriendObject(parseList.get(i).getFieldId(), parseList.get(i).getFieldName()));
                }

                // The previous adapter is replaced rather than updated, so friends added to it
                // before this callback are not carried into the new one.
                mSelectedFriendsListAdapter = new SelectedFriendsListAdapter(ActivityIgnoreList.this,
                        list);
                mSelectedFriendsListView.setAdapter(mSelectedFriendsListAdapter);

            }
        });

    }

}
