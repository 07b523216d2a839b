/*
 * Shows the user's reminders in a RecyclerView and keeps a loading, empty or list screen in step
 * with it. initUiFunctionality wires the adapter, its data observer, the scroll listener and the
 * item callbacks, then loads all reminders only when the user is logged in and the sync flag is
 * set; otherwise the loading screen stays until a sync-completed action arrives. Later changes
 * come in as intents to onNewIntentReceived, which adds, removes, updates or clears rows by object
 * id. A long click starts a contextual action mode whose delete action removes the selected rows
 * after confirmation and then asks the backend to delete them.
 */
package com.bratanor.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.bratanor.activities.ActivityAddReminderFlow;
import com.bratanor.activities.ActivityReminderDetails;
import com.bratanor.adapters.RemindersRecyclerAdapter;
import com.bratanor.base.BaseFragment;
import com.bratanor.interfaces.RecyclerRemindersCallbacks;
import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.Constants.UICallbacksConstants;
import com.bratanor.utils.DialogUtils;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.SharedPrefsUtils;
import com.parse.ParseException;
import com.rey.material.widget.ProgressView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FragmentMainReminders extends BaseFragment
{
  private static final String TAG = "FragmentMainReminders";

  private RecyclerView mRecyclerView;
  private RecyclerView.LayoutManager mRecyclerViewLayoutManager;
  private RemindersRecyclerAdapter mRecyclerViewAdapter;

  /**
   * Holds one child per list state; the STATE_ constants double as child indices, so the children
   * in the layout must be ordered loading, empty, list.
   */
  ViewFlipper mViewFlipper;
  /**
   * Visible in the loading and empty states and gone once the list has rows, so the flipper's
   * third child is never actually seen through it.
   */
  View mNoListContainer;
  ProgressView mLoadingView;
  View mEmptyListContainer;

  /**
   * These values go straight to ViewFlipper.setDisplayedChild, so changing them changes which
   * child shows; any other value matches no case in setRemindersListState and only stops the
   * spinner.
   */
  private static final int STATE_LOADING = 0;
  private static final int STATE_EMPTY = 1;
  private static final int STATE_NOT_EMPTY = 2;

  /**
   * The running contextual mode, or null when none is open; a long click sets it and
   * onDestroyActionMode clears it, so every caller checks it before finishing.
   */
  private ActionMode mActionMode;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return onCreateView(inflater, container, R.layout.fragment_main_reminders);
  }

  @Override
  public void preUiInit()
  {
  }

  @Override
  public void initUiViews()
  {
    mRecyclerView = (RecyclerView) thisView.findViewById(R.id.fmr_recycler_view);
    mViewFlipper = (ViewFlipper) thisView.findViewById(R.id.no_list_flipper);
    mNoListContainer = thisView.findViewById(R.id.no_list_container);
    mLoadingView = (ProgressView) thisView.findViewById(R.id.loading_progress_view);
    mEmptyListContainer = thisView.findViewById(R.id.empty_list_text_view);
  }

  @Override
  public void initUILooks()
  {
  }

  /**
   * Switches container visibility, flipper child, spinner and the empty-screen click handler
   * together so they never disagree. For example STATE_EMPTY (1) shows the container, flips to
   * child 1, stops the spinner and makes the empty message open the add-reminder flow.
   */
  private void setRemindersListState(int state)
  {
    switch(state)
    {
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

    // The spinner runs only in the loading state and is stopped for both other states.
    if(state == STATE_LOADING) mLoadingView.start();
    else mLoadingView.stop();

    // Tapping the empty list opens the add reminder flow
    if(state == STATE_EMPTY)
    {
      mEmptyListContainer.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          FragmentActivity activity = getActivity();
          if(activity != null)
          {
            Intent intent = new Intent(activity, ActivityAddReminderFlow.class);
            startActivity(intent);
          }
        }
      });
    }
    else
    {
      // Dropping the listener in the other states means only the empty screen reacts to taps.
      mEmptyListContainer.setOnClickListener(null);
    }
  }

  @Override
  public void onVisibilityChanged(boolean isVisibleToUser)
  {
    super.onVisibilityChanged(isVisibleToUser);
    // Leaving the page ends any open selection mode, which through onDestroyActionMode takes the
    // adapter out of selection state and clears mActionMode.
    if(!isVisibleToUser)
    {
      if(mActionMode != null)
      {
        mActionMode.finish();
      }
    }
  }

  @Override
  public void initUiFunctionality()
  {
    // Start with the loading screen visible
    setRemindersListState(STATE_LOADING);

    mRecyclerViewLayoutManager = new LinearLayoutManager(getActivity());
    mRecyclerView.setLayoutManager(mRecyclerViewLayoutManager);

    // Tells RecyclerView that item changes don't change its own size, so it need not re-measure
    // itself on each insert or removal.
    mRecyclerView.setHasFixedSize(true);

    // Set the scroll bar visibility
    mRecyclerView.setVerticalScrollBarEnabled(true);

    mRecyclerViewAdapter = new RemindersRecyclerAdapter(getActivity(), new ArrayList<ReminderObject>());
    mRecyclerView.setAdapter(mRecyclerViewAdapter);

    // Only range inserts and removals switch the screen here; loadRemindersList sets the state
    // itself. For example removing the last row leaves getItemCount() at 0, so the empty screen
    // shows; inserting one row into an empty list shows the list.
    mRecyclerViewAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
    {
      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount)
      {
        super.onItemRangeRemoved(positionStart, itemCount);
        boolean isListEmpty = (mRecyclerViewAdapter.getItemCount() < 1);
        setRemindersListState(isListEmpty ? STATE_EMPTY : STATE_NOT_EMPTY);
      }

      @Override
      public void onItemRangeInserted(int positionStart, int itemCount)
      {
        super.onItemRangeInserted(positionStart, itemCount);
        boolean isListEmpty = (mRecyclerViewAdapter.getItemCount() < 1);
        setRemindersListState(isListEmpty ? STATE_EMPTY : STATE_NOT_EMPTY);
      }
    });

    // Enable images loading pause when displaying scrolling
    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
    {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState)
      {
        super.onScrollStateChanged(recyclerView, newState);
        // Picasso pauses and resumes requests by tag, here the adapter's context; with no context
        // there is no tag to act on.
        Context context = mRecyclerViewAdapter.getContext();
        if (context == null) return;

        final Picasso picasso = Picasso.get();
        // Images keep loading while the list is still or under the finger and pause only while it
        // flings and settles on its own.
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

    // Receives click, long-click and empty-selection events from the adapter.
    mRecyclerViewAdapter.setRecyclerCallbacks(new RecyclerRemindersCallbacks()
    {
      @Override
      public void OnItemClickListener(ReminderObject reminder, int position, View clickedCardView)
      {
        FragmentActivity activity = getActivity();
        if(activity == null) return;

        Intent intent = new Intent(activity, ActivityReminderDetails.class);

        // The details screen gets only the object id under "objectId", not the reminder itself.
        intent.putExtra("objectId", reminder.getObjectId());

        // Shared-element transitions need API 21; the clicked card is shared under the
        // image_transition name, and older devices start the activity without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          ActivityCompat.startActivity(activity, intent,
              ActivityOptionsCompat.makeSceneTransitionAnimation(activity, clickedCardView,
                  getString(R.string.image_transition)).toBundle());
        else startActivity(intent);
      }

      @Override
      public void OnItemLongClickListener(ReminderObject reminder, int position)
      {
        FragmentActivity activity = getActivity();
        if(activity != null)
        {
          // The host activity must be an AppCompatActivity, since the cast throws otherwise.
          AppCompatActivity compatActivity = (AppCompatActivity) activity;
          mActionMode = compatActivity.startSupportActionMode(mActionModeCallback);
        }
      }

      @Override
      public void OnEmptySelectionInActionMode()
      {
        // When every row is deselected the mode ends rather than staying open with nothing
        // selected.
        if (mActionMode != null) mActionMode.finish();
      }
    });

    // The flag defaults to false, so until it is stored as true the list waits for
    // ACTION_SYNC_COMPLETED.
    boolean isSyncCompleted = SharedPrefsUtils.get("k_is_sync_completed", false);

    // If we are logged in to Parse and our local database is updated with Parse.
    if(CurrentUser.isLoggedInToParse() && isSyncCompleted)
    {
      loadRemindersList();
    }
  }

  /**
   * Drives the selection mode: creating it puts the adapter in selection state, destroying it
   * takes the adapter out and clears mActionMode.
   */
  ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
  {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      mode.getMenuInflater().inflate(R.menu.reminders_menu, menu);
      mRecyclerViewAdapter.setActionModeState(true);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      // Returning false tells the framework the menu was not changed.
      return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
    {
      int itemId = item.getItemId();
      // Only the delete item does work; any other item is simply reported as handled.
      if(itemId == R.id.action_delete)
      {
        FragmentActivity activity = getActivity();
        if(activity == null)
        {
          return true;
        }

        AppCompatActivity compatActivity = (AppCompatActivity) activity;
        DialogUtils.showConfirmationDialog(
            compatActivity,
            getString(R.string.delete_reminder_conf),
            new DialogUtils.ConfirmationDialogCallbacks()
            {
              @Override
              public void onPositiveClicked()
              {
                // The selection is read before the rows are deleted and the mode is finished,
                // because finishing the mode takes the adapter out of selection state.
                final ArrayList<ReminderObject> selectedReminders = mRecyclerViewAdapter.getSelectedReminders();
                mRecyclerViewAdapter.deleteSelectedReminders();
                mode.finish();

                // The backend call runs after the rows are already gone from the screen; on
                // failure only a toast appears and the rows stay removed.
                ReminderObject.deleteReminders(selectedReminders, new ReminderObject.ActivationCallbacks()
                {
                  @Override
                  public void onReminderActivationDone(boolean isActivated)
                  {
                    if(!isActivated)
                    {
                      String message = mRecyclerViewAdapter.getContext().getString(R.string.deletion_failed);
                      LogUtils.toast(message);
                    }
                  }
                });
              }

              @Override
              public void onNegativeClicked()
              {
              }
            }
        );
      }

      // Every click is reported as handled, including a delete with no activity or a dialog that
      // is still open.
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
      mRecyclerViewAdapter.setActionModeState(false);
      // Cleared here because the framework can also end the mode, for example on back, not only
      // this fragment's finish calls.
      mActionMode = null;
    }
  };

  @Override
  public void postUiInit()
  {

  }


  @Override
  public void onKeyboardShown()
  {

  }

  @Override
  public void onKeyboardHidden()
  {

  }

  @Override
  protected void onNewIntentReceived(Intent intent)
  {
    // The action code arrives in the "com.bratanor.action" extra. Missing codes default to -1,
    // which matches no case.
    int action = intent.getIntExtra("com.bratanor.action", -1);

    switch(action)
    {
      // A reminder was saved: add it to the list
      case UICallbacksConstants.ACTION_NEW_REMINDER:
      {
        if(intent.hasExtra("objectId"))
        {
          String objectId = intent.getStringExtra("objectId");
          // The lookup is asynchronous; the null checks cover a result with no reminder or a
          // callback that arrives before the adapter exists.
          ReminderObject.getReminderById(
              objectId,
              new ReminderObject.FindReminderCallback()
              {
                @Override
                public void done(ReminderObject reminderObject)
                {
                  if(reminderObject != null && mRecyclerViewAdapter != null)
                  {
                    // add returns the row's position, which is used to scroll the new reminder
                    // into view.
                    int position = mRecyclerViewAdapter.add(reminderObject);

                    if(mRecyclerView != null)
                      mRecyclerView.scrollToPosition(position);
                  }
                }
              }
          );
        }
        break;
      }
      // A reminder was deleted: remove it from the list
      case UICallbacksConstants.ACTION_REMINDER_DELETED:
      {
        if(intent.hasExtra("objectId"))
        {
          String objectId = intent.getStringExtra("objectId");
          // Empty ids are ignored.
          if(mRecyclerViewAdapter != null && !TextUtils.isEmpty(objectId))
          {
            mRecyclerViewAdapter.removeReminderById(objectId);
          }
        }
        break;
      }
      // A reminder's activation changed
      case UICallbacksConstants.ACTION_REMINDER_TRIGGER:
      {
        if(intent.hasExtra("objectId"))
        {
          final String objectId = intent.getStringExtra("objectId");
          // A missing activation extra counts as deactivated.
          final boolean isActivatedInLocalDB = intent.getBooleanExtra("isActivatedInLocalDB", false);
          if (mRecyclerViewAdapter != null) mRecyclerViewAdapter.setReminderActivatedById(objectId, isActivatedInLocalDB);
        }
        break;
      }
      // Login completed
      case UICallbacksConstants.ACTION_LOGIN_COMPLETED:
      {
        boolean isLoginSuccessful = intent.getBooleanExtra("com.bratanor.login.completed.data", false);
        break;
      }
      // Login completed and synced: reload the list
      case UICallbacksConstants.ACTION_SYNC_COMPLETED:
      {
        // Reloads everything from the local store, replacing any rows shown before.
        loadRemindersList();
        break;
      }
      // Clear the list
      case UICallbacksConstants.ACTION_LOGOUT_COMPLETED:
      {
        if(mRecyclerViewAdapter != null) mRecyclerViewAdapter.clear();
        break;
      }
      // Connectivity changed
      case UICallbacksConstants.ACTION_CONNECTIVITY_CHANGED:
      {
        boolean isConnectedToServer = intent.getBooleanExtra("com.bratanor.connectivity.changed.data", false);
        // Only a regained connection is passed on to the adapter; a lost one changes nothing here.
        if(isConnectedToServer && mRecyclerViewAdapter != null)
        {
          mRecyclerViewAdapter.notifyConnectionRestored();
        }
        break;
      }
    }
  }

  /**
   * Fetches every reminder and replaces the list with the result. An error is only logged;
   * whatever list comes back is then handled as empty or not like any other result.
   */
  private void loadRemindersList()
  {
    ReminderObject.getAllReminders(new ReminderObject.FindRemindersCallback()
    {
      @Override
      public void done(List<ReminderObject> reminderObjects, ParseException parseException)
      {
        if(parseException != null)
        {
          LogUtils.e(getTag(), "getAllReminders", parseException);
          LogUtils.d(getTag(), "getAllReminders", parseException.getMessage());
        }

        if(CollectionUtils.isEmpty(reminderObjects))
        {
          // Rows of an earlier load are dropped, so none stay behind the empty screen.
          mRecyclerViewAdapter.clear();
          setRemindersListState(STATE_EMPTY);
        }
        else
        {
          // The list state is set before the rows are added.
          setRemindersListState(STATE_NOT_EMPTY);

          setRemindersList(reminderObjects);
        }
      }
    });
  }

  private void setRemindersList(List<ReminderObject> reminderObjects)
  {
    // Clearing first makes a reload replace the rows rather than append them, so repeated
    // sync-completed actions don't show a reminder twice.
    mRecyclerViewAdapter.clear();
    mRecyclerViewAdapter.addAll(reminderObjects);
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }
}
