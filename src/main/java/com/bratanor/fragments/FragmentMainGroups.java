/*
 * Shows the user's groups in a RecyclerView, with a ViewFlipper that switches between a loading
 * spinner, an empty message and the list. initUiViews looks up the views. initUiFunctionality then
 * wires the adapter, its click callbacks and an insert/remove observer that keeps the flipper
 * state in step with the row count. Groups load from GroupObject.getMyGroups once the user is
 * logged in and the first sync is done, and load again on the sync and send-failure actions that
 * arrive through onNewIntentReceived. A long press opens an action mode whose delete item removes
 * the selected rows, unpins them locally and queues their deletion.
 */
package com.bratanor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.bratanor.activities.ActivityEditGroup;
import com.bratanor.adapters.GroupsRecyclerAdapter;
import com.bratanor.base.BaseFragment;
import com.bratanor.interfaces.RecyclerGroupsCallbacks;
import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.parse.objects.GroupObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.Constants;
import com.bratanor.utils.Constants.UICallbacksConstants;
import com.bratanor.utils.DialogUtils;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.SharedPrefsUtils;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.List;

public class FragmentMainGroups extends BaseFragment {
    private static final String TAG = "FragmentMainGroups";

    /**
     * Set while the selection action mode is open and reset to null in onDestroyActionMode, so the
     * finish calls elsewhere run only when a mode exists.
     */
    private ActionMode mActionMode;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mRecyclerViewLayoutManager;
    private GroupsRecyclerAdapter mRecyclerViewAdapter;

    /**
     * These values double as ViewFlipper child indexes in setGroupsListState, so the flipper's
     * children must be ordered loading, empty, list.
     */
    private static final int STATE_LOADING = 0;
    private static final int STATE_EMPTY = 1;
    private static final int STATE_NOT_EMPTY = 2;

    ViewFlipper mViewFlipper;
    View mNoListContainer, mEmptyListContainer;
    ProgressView mLoadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, R.layout.fragment_main_groups);
    }

    /**
     * Does nothing when the fragment has no activity. A null group starts the edit screen with no
     * EXTRA_GROUP_ID; otherwise the group's objectId goes along with the intent.
     */
    private void openNewGroupPage(GroupObject group) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        Intent intent = new Intent(activity, ActivityEditGroup.class);

        if (group != null) {
            intent.putExtra(Constants.EXTRA_GROUP_ID, group.getObjectId());
        }

        startActivity(intent);
    }

    @Override
    public void preUiInit() {

    }

    @Override
    public void initUiViews() {
        // initUiFunctionality and setGroupsListState both use the views found here, so this has to
        // run before them.
        mRecyclerView = (RecyclerView) thisView.findViewById(R.id.fmg_recycler_view);
        mViewFlipper = (ViewFlipper) thisView.findViewById(R.id.no_list_flipper);
        mRecyclerView.setHasFixedSize(true);
        mNoListContainer = thisView.findViewById(R.id.no_list_container);
        mLoadingView = (ProgressView) thisView.findViewById(R.id.loading_progress_view);
        mEmptyListContainer = thisView.findViewById(R.id.empty_list_text_view);
    }

    ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.groups_action_menu, menu);

            // Keeps the adapter in selection mode for as long as the action mode lives.
            mRecyclerViewAdapter.setActionModeState(true);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            int id = item.getItemId();

            // Only the delete item does anything, but every item click returns true, so any click
            // counts as handled.
            if(id == R.id.action_delete) {
                FragmentActivity activity = getActivity();
                if (activity == null) return true;

                DialogUtils.showConfirmationDialog((AppCompatActivity) activity,
                        getString(R.string.delete_group_conf), new DialogUtils.ConfirmationDialogCallbacks() {
                            @Override
                            public void onPositiveClicked() {
                                // The cast requires getSelectedGroups to return an ArrayList. A
                                // copy is taken so the groups to unpin are still known after the
                                // adapter drops the rows and the mode ends.
                                final ArrayList<GroupObject> selectedGroups = (ArrayList<GroupObject>) mRecyclerViewAdapter.getSelectedGroups().clone();
                                // The rows leave the list before the local unpin finishes. If the
                                // unpin reports an error, only a toast is shown.
                                mRecyclerViewAdapter.deleteSelectedGroups();
                                mode.finish();

                                GroupObject.unpinAllInBackground(selectedGroups, new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            LogUtils.toast(mRecyclerViewAdapter.getContext().getString(R.string.deletion_failed));
                                        } else {
                                            // Only after the local unpin succeeds are the groups
                                            // dropped from the shared cache and passed to
                                            // deleteEventually, which Parse sends to the server
                                            // when it can.
                                            GroupObject.mGroupsCache.removeAll(selectedGroups);
                                            for (GroupObject group : selectedGroups) {
                                                group.deleteEventually();
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onNegativeClicked() {
                            }
                        });
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaves selection mode and clears the handle, so a later long press starts a new
            // mode.
            mRecyclerViewAdapter.setActionModeState(false);
            mActionMode = null;
        }
    };

    @Override
    public void initUiFunctionality() {
        // The list starts in the loading state and stays there until loadGroups answers or a row
        // is inserted or removed.
        setGroupsListState(STATE_LOADING);
        mRecyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mRecyclerViewLayoutManager);

        // The adapter starts with no rows and is filled later through setGroupsAdapter.
        mRecyclerViewAdapter = new GroupsRecyclerAdapter(getActivity(), new ArrayList<GroupObject>());
        mRecyclerView.setAdapter(mRecyclerViewAdapter);

        mRecyclerViewAdapter.setRecyclerCallbacks(new RecyclerGroupsCallbacks() {
            @Override
            public void OnItemClickListener(GroupObject group, int position) {
                openNewGroupPage(group);
            }

            @Override
            public void OnItemLongClickListener(GroupObject selectedGroup, int position) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Each long press asks the activity for a support action mode and keeps the
                    // returned handle.
                    mActionMode = ((AppCompatActivity) activity).startSupportActionMode(mActionModeCallback);
                }
            }

            @Override
            public void OnEmptySelectionInActionMode() {
                // When the selection becomes empty, the mode is finished, which leads to
                // onDestroyActionMode.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
        });

        // With no login or no stored sync-completed flag, nothing loads here, and the list waits
        // in the loading state for ACTION_SYNC_COMPLETED.
        boolean isSyncCompleted = SharedPrefsUtils.get("k_is_sync_completed", false);
        if (CurrentUser.isLoggedInToParse() && isSyncCompleted) {
            loadGroups();
        }

        mRecyclerViewAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);

                // Example: removing the only row leaves a count of 0, so the empty state shows;
                // inserting into an empty list gives 1, so the list shows. Other change
                // notifications leave the state as it is.
                boolean isListEmpty = mRecyclerViewAdapter.getItemCount() < 1;
                setGroupsListState(isListEmpty ? STATE_EMPTY : STATE_NOT_EMPTY);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                boolean isListEmpty = mRecyclerViewAdapter.getItemCount() < 1;
                setGroupsListState(isListEmpty ? STATE_EMPTY : STATE_NOT_EMPTY);
            }
        });
    }


    @Override
    public void postUiInit() {

    }

    @Override
    public void initUILooks() {

    }

    @Override
    public void onKeyboardShown() {
        super.onKeyboardShown();
    }

    @Override
    public void onKeyboardHidden() {
        super.onKeyboardHidden();
    }

    @Override
    public void onVisibilityChanged(boolean show) {
        super.onVisibilityChanged(show);

        // Hiding the fragment finishes any open selection, so the selection does not last while
        // the fragment is off screen.
        if (!show && mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void setGroupsListState(int state) {
        // A value outside the three constants matches no case and leaves the flipper where it is,
        // but the steps below still run.
        switch (state) {
            case STATE_LOADING:
                mNoListContainer.setVisibility(View.VISIBLE);
                mViewFlipper.setDisplayedChild(state);
                break;
            case STATE_EMPTY:
                mNoListContainer.setVisibility(View.VISIBLE);
                mViewFlipper.setDisplayedChild(state);
                break;
            case STATE_NOT_EMPTY:
                mNoListContainer.setVisibility(View.GONE);
                mViewFlipper.setDisplayedChild(state);
                break;
        }

        // The spinner runs only in the loading state and is stopped in every other state.
        if (state == STATE_LOADING) {
            mLoadingView.start();
        } else {
            mLoadingView.stop();
        }

        // Only the empty message is tappable, and a tap opens the edit screen with no group; the
        // other states remove the listener.
        if (state == STATE_EMPTY) {
            mEmptyListContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNewGroupPage(null);
                }
            });
        } else {
            mEmptyListContainer.setOnClickListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard each time the fragment resumes.
        hideSoftKeyBoard();
    }

    @Override
    protected void onNewIntentReceived(Intent newIntent) {
        // A missing action extra reads as -1.
        int action = newIntent.getIntExtra("com.bratanor.action", -1);

        switch (action) {
            case UICallbacksConstants.ACTION_LOGIN_COMPLETED:
                newIntent.getBooleanExtra("com.bratanor.login.completed.data", false);
                break;
            case UICallbacksConstants.ACTION_LOGOUT_COMPLETED:
                // The adapter stays null until initUiFunctionality creates it, hence the checks in
                // these cases.
                if (mRecyclerViewAdapter != null) {
                    mRecyclerViewAdapter.clear();
                }
                break;
            case UICallbacksConstants.ACTION_SYNC_COMPLETED:
                // A finished sync is what triggers the first load when initUiFunctionality skipped
                // it.
                loadGroups();
                break;
            case UICallbacksConstants.ACTION_GROUP_UPDATED:
                final String newGroupId = newIntent.getStringExtra("objectId");
                // Looks the group up by the id in the objectId extra and refreshes its row when
                // the lookup calls back.
                GroupObject.getGroupById(newGroupId, new GroupObject.GetGroupCallback() {
                    @Override
                    public void onDone(GroupObject group) {
                        if (mRecyclerViewAdapter != null) {
                            mRecyclerViewAdapter.update(group);
                        }
                    }
                });
                break;
            case UICallbacksConstants.ACTION_GROUP_FAILED_TO_SEND:
                // A group that failed to send is handled by reloading the whole list.
                loadGroups();
                break;
            case UICallbacksConstants.ACTION_GROUP_DELETED:
                final String deletedGroupId = newIntent.getStringExtra("objectId");
                // An empty or missing id is ignored.
                if (mRecyclerViewAdapter != null && !TextUtils.isEmpty(deletedGroupId)) {
                    mRecyclerViewAdapter.removeGroupById(deletedGroupId);
                }
                break;
        }
    }

    private void loadGroups() {
        GroupObject.getMyGroups(new FindCallback<GroupObject>() {
            @Override
            public void done(List<GroupObject> groups, ParseException e) {
                // A fetch error is only logged; when no groups came back, the callback still goes
                // on to the empty branch.
                if (e != null) {
                    LogUtils.e(getTag(), LogUtils.TAG_FETCH_GROUPS, e);
                }

                if (CollectionUtils.isEmpty(groups)) {
                    // Rows of an earlier load are dropped, so none stay behind the empty state.
                    mRecyclerViewAdapter.clear();
                    setGroupsListState(STATE_EMPTY);
                } else {
                    // The state switches to the list before the rows arrive. The new ArrayList
                    // gives the adapter a list separate from the one Parse returned.
                    setGroupsListState(STATE_NOT_EMPTY);
                    setGroupsAdapter(new ArrayList<>(groups));
                }
            }
        });
    }

    private void setGroupsAdapter(final ArrayList<GroupObject> groups) {
        // Clearing first makes a reload replace the rows instead of adding to them.
        mRecyclerViewAdapter.clear();
        mRecyclerViewAdapter.addAll(groups);
    }
}
