package com.bratanor.activities;

import android.os.Bundle;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.bratanor.adapters.FriendsAutoCompleteAdapter;
import com.bratanor.adapters.SelectedFriendsListAdapter;
import com.bratanor.application.SRApplication;
import com.bratanor.base.BaseActivity;
import com.bratanor.custom.objects.FriendObject;
import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.parse.objects.GroupObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.Constants;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.NotifyUtils;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.ArrayList;

/**
 * Creates a group, or edits the one whose id comes in Constants.EXTRA_GROUP_ID. The user names
 * it and picks its members from an autocomplete over the cached friends; save stores it locally
 * and on the server and tells the groups tab.
 */
public class ActivityEditGroup extends BaseActivity {

    private static final String TAG = ActivityEditGroup.class.getSimpleName();
    private Toolbar mToolbar;
    View mSaveButton;
    EditText mGroupNameView;
    ListView mMembersListView;
    AppCompatAutoCompleteTextView mSearchFriendTextView;
    SelectedFriendsListAdapter mMembersListAdapter;

    FriendsAutoCompleteAdapter mFriendsAutoCompleteAdapter;

    /**
     * Null until an edited group has been read.
     */
    GroupObject mGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);
        initAppBar();
        initUiViews();
        initUiFunctionality();
        // Both write into the adapters created in initUiFunctionality.
        mFriendsAutoCompleteAdapter.loadCachedFriends(this);
        loadGroup();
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

    private void initUiViews() {
        mSaveButton = findViewById(R.id.aeg_save_button);
        mGroupNameView = (EditText) findViewById(R.id.aeg_group_name);
        mMembersListView = (ListView) findViewById(R.id.aeg_members_list);
        mSearchFriendTextView = (AppCompatAutoCompleteTextView) findViewById(R.id.aeg_search_edittext);
    }

    private void initUiFunctionality() {

        mMembersListAdapter = new SelectedFriendsListAdapter(this, new ArrayList<FriendObject>());
        mMembersListView.setAdapter(mMembersListAdapter);

        mFriendsAutoCompleteAdapter = new FriendsAutoCompleteAdapter(this, new ArrayList<FriendObject>());
        mSearchFriendTextView.setAdapter(mFriendsAutoCompleteAdapter);
        mSearchFriendTextView.setThreshold(1);

        mSearchFriendTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendObject friend = mFriendsAutoCompleteAdapter.getItem(position);
                // A friend already in the group is not added twice.
                if (mMembersListAdapter.getPosition(friend) < 0) {
                    mMembersListAdapter.add(friend);
                }
                mSearchFriendTextView.setText("");
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveGroup();
            }
        });

    }

    /**
     * Without the extra this is a new group. Otherwise the group comes from the groups cache or
     * the local datastore, and its name and members fill the screen.
     */
    private void loadGroup() {
        String groupId = getIntent().getStringExtra(Constants.EXTRA_GROUP_ID);
        if (groupId == null) {
            mGroup = new GroupObject();
            return;
        }

        GroupObject.getGroupById(groupId, new GroupObject.GetGroupCallback() {

            @Override
            public void onDone(GroupObject group) {
                // The group is gone, for example deleted meanwhile: there is nothing to edit.
                if (group == null) {
                    finish();
                    return;
                }
                mGroup = group;
                mGroupNameView.setText(group.getGroupName());
                mMembersListAdapter.addAll(group.getSelectedFriends());
            }
        });
    }

    /**
     * A group needs a name (its initial is drawn in the lists) and at least one member (the
     * reminder's members step expands a group into its members).
     */
    private void saveGroup() {
        if (mGroup == null) {
            return;
        }

        String name = mGroupNameView.getText().toString();
        if (TextUtils.isEmpty(name)) {
            mGroupNameView.setError(getString(R.string.required));
            return;
        }
        if (mMembersListAdapter.getCount() == 0) {
            LogUtils.toast("Add at least one member");
            return;
        }

        ArrayList<FriendObject> members = new ArrayList<>();
        for (int i = 0; i < mMembersListAdapter.getCount(); i++) {
            members.add(mMembersListAdapter.getItem(i));
        }

        final GroupObject group = mGroup;
        group.setGroupName(name);
        // syncAllGroups fetches the groups whose creator is my Facebook id.
        group.setGroupCreator(CurrentUser.getInstance().getFacebookId());
        group.setFriendsObjects(members);

        // The groups tab and the reminder's members step read the groups cache when it is loaded,
        // and the local datastore otherwise. An edited group is already in both.
        if (group.getObjectId() == null && GroupObject.mGroupsCache != null) {
            GroupObject.mGroupsCache.add(group);
        }

        // The screen closes before the save finishes; the groups tab learns the result by
        // broadcast.
        finish();
        group.pinInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e != null) {
                    LogUtils.e(TAG, LogUtils.TAG_SAVE_GROUP_TO_LOCAL_DB, e);
                }
                // The tab is told only after the server save, when a new group has the objectId
                // it looks the group up by.
                group.saveGroupInBackground(new SaveCallback() {

                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            NotifyUtils.notifyFailedToSaveGroupToUI();
                        } else {
                            NotifyUtils.notifyUIOnNewGroup(group.getObjectId(), SRApplication.getInstance());
                        }
                    }
                });
            }
        });
    }

}
