/*
 * Runs one step of the add-reminder flow, where the user picks members from a list made of a
 * leading entry for the user, then groups, then cached friends. initListView builds the adapter
 * and its callbacks, loadFriendsList fills it by querying groups and then, inside that callback,
 * fetching cached friends, and mLoadCount drops results from any load that a later one replaced.
 * Regained connectivity or a completed login starts the load again. Next opens a dialog where the
 * user picks a timed or a location trigger; the choice is written to the pending reminder and the
 * flow moves on.
 */
package com.bratanor.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratanor.activities.ActivityAddReminderFlow;
import com.bratanor.adapters.MembersRecyclerAdapter;
import com.bratanor.application.SRApplication;
import com.bratanor.base.BaseActivity;
import com.bratanor.base.BaseFlowFragment;
import com.bratanor.custom.objects.FriendObject;
import com.bratanor.custom.objects.GraphUser;
import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.parse.objects.GroupObject;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.Constants.UICallbacksConstants;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.SoftKeyboardUtils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FragmentSelectMembers extends BaseFlowFragment
{

    /**
     * Log tag, used when the groups query fails.
     */
    protected static final String TAG = "FragmentSelectMembers";
    RecyclerView mListView;

    AppCompatEditText friendSearch;
    View mInviteContainer;
    View mAddFriendButtonNoFriendsFound;

    /**
     * Null until initListView runs; the search and scroll listeners check for null, while
     * loadFriendsList does not and so needs initListView to have run first.
     */
    MembersRecyclerAdapter mSelectMembersAdapter;
    /** Counts the list loads, so the callbacks of a load that a later one replaced add nothing. */
    int mLoadCount;

    View mInviteButton;
    View mAddFriendButton;
    View mNoFriendsFoundContainer;

    public FragmentSelectMembers()
    {
        super();
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return onCreateView(inflater, container, R.layout.fragment_select_members);
    }

    @Override
    public void preUiInit()
    {

    }

    @Override
    public void initUiViews()
    {
        // Each look-up searches the fragment's root view; initUiFunctionality dereferences all of
        // these fields, so it must run after this method.
        mListView = (RecyclerView) thisView.findViewById(R.id.fsm_list_view);
        friendSearch = (AppCompatEditText) thisView.findViewById(R.id.fsm_search_edittext);

        mInviteContainer = thisView.findViewById(R.id.fsm_invite_friends_container);
        mInviteButton = thisView.findViewById(R.id.fsm_invite_friends);
        mAddFriendButton = thisView.findViewById(R.id.fsm_add_friend);

        mAddFriendButtonNoFriendsFound = thisView.findViewById(R.id.fsm_no_friends_found_invite_friends);
        mNoFriendsFoundContainer = thisView.findViewById(R.id.fsm_no_friends_found_container);

    }

    @Override
    public void initUiFunctionality()
    {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mListView.setLayoutManager(layoutManager);

        // Only the list shows at first; onEmptyStateChanged later swaps the list and the invite
        // container, and the friends callback toggles the no-friends container.
        mNoFriendsFoundContainer.setVisibility(View.GONE);
        mInviteContainer.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

        // All three buttons do the same thing: they open the host activity's share dialog.
        mAddFriendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showShareDialog();
            }
        });

        mAddFriendButtonNoFriendsFound.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showShareDialog();
            }
        });

        mInviteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showShareDialog();
            }
        });

        friendSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (mSelectMembersAdapter != null)
                {
                    // Filtering goes through the adapter's Filter, so the rows shown are narrowed
                    // by the adapter and not by this fragment.
                    mSelectMembersAdapter.getFilter().filter(s);
                }
            }
        });

        mListView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                if (mSelectMembersAdapter == null)
                {
                    return;
                }

                Context context = mSelectMembersAdapter.getContext();
                if (context == null)
                {
                    return;
                }

                Picasso picasso = Picasso.get();
                // Picasso pauses requests tagged with the adapter's context while the list is
                // settling after a fling, and resumes them when the list is idle or being dragged,
                // so images are not fetched for rows that fly past.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING)
                {
                    picasso.resumeTag(context);
                }
                else
                {
                    picasso.pauseTag(context);
                }
            }
        });

        initListView();
    }

    /**
     * Assumes the host activity is a BaseActivity; any other host makes the cast throw.
     */
    public void showShareDialog()
    {
        ((BaseActivity) getActivity()).showDialogShare();
    }

    private void initListView()
    {
        // The adapter starts empty; loadFriendsList fills it later.
        ArrayList<FriendObject> friends = new ArrayList<>();

        mSelectMembersAdapter = new MembersRecyclerAdapter(getActivity(), friends);
        mSelectMembersAdapter.setOnListStateChangedListener(new MembersRecyclerAdapter.ListStateCallbacks()
        {
            @Override
            public void onUserSelectionChanged(boolean anySelected)
            {
                // Keeps the Next button enabled only while at least one row is selected.
                enableNextButton(anySelected);
            }

            @Override
            public void onEmptyStateChanged(boolean isEmpty)
            {
                // An empty adapter hides the list and shows the invite container in its place.
                if (isEmpty)
                {

                    mInviteContainer.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
                else
                {
                    mListView.setVisibility(View.VISIBLE);
                    mInviteContainer.setVisibility(View.GONE);
                }
            }
        });

        mListView.setAdapter(mSelectMembersAdapter);
    }

    @Override
    public void initUILooks()
    {
        loadFriendsList();
    }

    @Override
    public void postUiInit()
    {

    }

    @Override
    public void onKeyboardShown()
    {
        super.onKeyboardShown();
    }

    @Override
    public void onKeyboardHidden()
    {
        super.onKeyboardHidden();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The selection lives in a static set on the adapter, so the Next button's state is
        // rebuilt from it whenever the fragment resumes.
        enableNextButton(MembersRecyclerAdapter.mSelectedItemsIds.size() > 0);
    }

    @Override
    public void onPause()
    {
        // Hides the keyboard opened by the search field before the fragment leaves the screen.
        SoftKeyboardUtils.hideSoftKeyboard(getActivity());
        super.onPause();
    }

    private void loadFriendsList()
    {
        mSelectMembersAdapter.clear();
        // Each load takes a new number. Example: a connectivity intent starts load 1, then a login
        // intent starts load 2; when load 1's groups callback arrives it compares 1 with
        // mLoadCount 2 and adds nothing.
        final int load = ++mLoadCount;

        // An empty FriendObject is added first, so it always comes ahead of the group and friend
        // rows.
        FriendObject self = new FriendObject();
        mSelectMembersAdapter.add(self);

        GroupObject.getMyGroups(new FindCallback<GroupObject>()
        {
            @Override
            public void done(List<GroupObject> list, ParseException e)
            {
                // Results from a load that a later one replaced are dropped here before they touch
                // the adapter.
                if (load != mLoadCount) return;
                mSelectMembersAdapter.setIsGroupsLoaded(true);
                // Refreshes the last row after the groups-loaded flag changes, so that row can
                // redraw with the new state.
                mSelectMembersAdapter.notifyItemChanged(mSelectMembersAdapter.getItemCount() - 1);

                // A failed query is only logged; the friends fetch below still runs, with the list
                // holding just the first entry.
                if (e != null)
                {
                    LogUtils.e(TAG, null, e.getMessage());
                }

                if (!CollectionUtils.isEmpty(list))
                {
                    addGroupsToListView(list);
                }

                // Friends are requested only after groups return, so friend rows always follow
                // group rows.
                CurrentUser.getInstance().getCachedFriends(new CurrentUser.GraphFriendsListCallback()
                {
                    @Override
                    public void onDone(List<GraphUser> data)
                    {
                        if (load != mLoadCount) return;
                        mSelectMembersAdapter.setIsFriendsLoaded(true);
                        mSelectMembersAdapter.notifyItemChanged(mSelectMembersAdapter.getItemCount() - 1);

                        // The no-friends container depends only on the cached friends being empty;
                        // groups may still fill the list.
                        if (CollectionUtils.isEmpty(data))
                        {
                            mNoFriendsFoundContainer.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            mNoFriendsFoundContainer.setVisibility(View.GONE);
                            addUsersToListView(data);
                        }
                    }

                    @Override
                    public void onError()
                    {

                    }

                    @Override
                    public void onFriendsAdded(List<GraphUser> newFriends)
                    {
                        // Friends reported later by the cache are appended if this load is still
                        // current; errors and removals are ignored.
                        if (load != mLoadCount) return;
                        addUsersToListView(newFriends);
                    }

                    @Override
                    public void onFriendsRemoved(List<GraphUser> removedFriends)
                    {

                    }
                }, false);
            }
        });
    }

    private void addUsersToListView(List<GraphUser> data)
    {
        ArrayList<FriendObject> friends = FriendObject.convertFromGraphUsers(data);
        // The converted friends are appended after whatever rows are already there, and saveList
        // then runs after this append.
        mSelectMembersAdapter.addAll(friends);

        mSelectMembersAdapter.saveList();
    }

    private void addGroupsToListView(List<GroupObject> groups)
    {
        // Groups are converted to FriendObject rows so that groups and friends share one adapter
        // and one selection.
        ArrayList<FriendObject> friends = FriendObject.convertFromGroupObjects(groups);
        mSelectMembersAdapter.addAll(friends);

        mSelectMembersAdapter.saveList();
    }

    @Override
    protected void onNewIntentReceived(Intent intent)
    {
        // A missing action gives -1, which matches no case, so the intent is ignored.
        int action = intent.getIntExtra("com.bratanor.action", -1);
        switch (action)
        {
            // connectivity changed
            case UICallbacksConstants.ACTION_CONNECTIVITY_CHANGED:
                boolean hasConnectivity = intent.getBooleanExtra("com.bratanor.connectivity.changed.data", false);
                // Only regaining connectivity reloads the list; losing it leaves the current rows
                // in place.
                if (hasConnectivity)
                {
                    loadFriendsList();
                }
                break;

            // login completed
            case UICallbacksConstants.ACTION_LOGIN_COMPLETED:
                boolean loggedIn = intent.getBooleanExtra("com.bratanor.login.completed.data", false);
                if (loggedIn)
                {
                    loadFriendsList();
                }
                break;
        }
    }

    @Override
    protected void onNextButtonClicked(final View v)
    {
        // Assumes the host is ActivityAddReminderFlow; the click handlers below capture this
        // reference.
        final ActivityAddReminderFlow activity = (ActivityAddReminderFlow) getActivity();

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SRDialogTheme)
        {
            @Override
            protected void onBuildDone(final Dialog dialog)
            {
                // Makes the dialog span the screen width, with its height fitting the content.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.backgroundColor(SRApplication.getInstance().getResources().getColor(R.color.theme_primary));

                // Both cards come from popup_view_new_reminder, set as the content view below; if
                // either id is missing, the setOnClickListener calls that follow fail.
                View loc = dialog.findViewById(R.id.mf_card_new_location_reminder);
                View time = dialog.findViewById(R.id.mf_card_new_time_reminder);

                time.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Both cards take the same steps: dismiss the dialog, set the trigger on
                        // the pending reminder, pass the trigger's value to the activity, then
                        // advance the flow.
                        dialog.dismiss();
                        ReminderObject.getPendingReminder().setFieldTrigger(ReminderObject.Trigger.TIMED);

                        activity.updateReminderTriggerType(ReminderObject.Trigger.TIMED.getValue());
                        mActivityCallback.onMoveToNextFragment(true);
                    }
                });

                loc.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        ReminderObject.getPendingReminder().setFieldTrigger(ReminderObject.Trigger.LOCATION);

                        activity.updateReminderTriggerType(ReminderObject.Trigger.LOCATION.getValue());
                        mActivityCallback.onMoveToNextFragment(true);
                    }
                });
            }
        };
        builder.contentView(R.layout.popup_view_new_reminder);
        DialogFragment
                .newInstance(builder)
                .show(activity.getSupportFragmentManager(), null);
    }

    @Override
    protected void onBackButtonClicked(View v)
    {
        // Back uses the same callback as the trigger choices, but passes false instead of true.
        mActivityCallback.onMoveToNextFragment(false);
    }
}
