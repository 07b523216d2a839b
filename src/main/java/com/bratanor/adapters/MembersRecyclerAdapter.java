/*
 * Shows a selectable list of friends and groups, each row with an avatar (an initials tile for a
 * group, a loaded picture for a friend), a name, a selection mark, and a loading indicator on the
 * last row while friends or groups are still loading. A tap toggles the row's id in the shared
 * static mSelectedItemsIds list. It also adds friends to or removes them from the pending
 * reminder's recipients, and it recomputes which groups are marked: a group is marked once all its
 * members are selected. mData holds the rows shown and is rewritten by the name filter.
 * mOriginalData is the snapshot that saveList takes, and both the filter and the selection logic
 * read it, so rows added later reach neither until saveList runs again.
 */
package com.bratanor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bratanor.custom.objects.FriendObject;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.PicassoUtils;
import com.bratanor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MembersRecyclerAdapter extends RecyclerView.Adapter<MembersRecyclerAdapter.ViewHolder> {

  // <editor-fold desc="Members">
  private static final int ROW_FRIEND = R.layout.row_friend_selector;
  /**
   * Static, so the flags are shared by every instance; both must be true before the last row hides
   * its loading view.
   */
  private static boolean mIsGroupsLoaded;
  private static boolean mIsFriendsLoaded;

  /**
   * Ids of the selected friends and groups, read from outside as
   * MembersRecyclerAdapter.mSelectedItemsIds. Each constructor resets it to empty. Every add here
   * first checks contains, so an id is held at most once.
   */
  public static ArrayList<String> mSelectedItemsIds;

  /**
   * The caller's own list rather than a copy, so clear and add also change the list passed to the
   * constructor.
   */
  private List<FriendObject> mData;
  private ListStateCallbacks mCallback;
  private ArrayList<FriendObject> mOriginalData;
  private MembersFilter mFilter;
  /**
   * The last empty state reported, so onEmptyStateChanged fires only when it changes. It starts
   * false, so a first filter pass with no matches reports true.
   */
  private boolean mWasEmpty = false;
  private Context mContext;

  // </editor-fold>

  // <editor-fold desc="Getters && Setters">

  public Context getContext() {
    return mContext;
  }

  public void setIsGroupsLoaded(boolean isLoaded) {
    mIsGroupsLoaded = isLoaded;
  }

  public void setIsFriendsLoaded(boolean isLoaded) {
    mIsFriendsLoaded = isLoaded;
  }

  // </editor-fold>

  // <editor-fold desc="Ctors">

  public MembersRecyclerAdapter(Context context, List<FriendObject> data) {
    mContext = context;
    mData = data;
    mSelectedItemsIds = new ArrayList<>();
    saveList();
  }

  /**
   * A separate copy, so the clear() in publishResults empties only mData and leaves this snapshot
   * intact.
   */
  public void saveList() {
    mOriginalData = new ArrayList<>(mData);
  }

  // </editor-fold>

  // <editor-fold desc="RecyclerView.Adapter Implementation">

  @Override
  public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
    View view = LayoutInflater.from(viewGroup.getContext()).inflate(ROW_FRIEND, viewGroup, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder viewHolder, int position) {
    FriendObject friend = getItem(position);

    // INVISIBLE rather than GONE, so the mark keeps its space and the row does not shift when
    // toggled.
    if (mSelectedItemsIds.contains(friend.getId())) {
      viewHolder.isSelectedView.setVisibility(View.VISIBLE);
    } else {
      viewHolder.isSelectedView.setVisibility(View.INVISIBLE);
    }

    if (friend.isGroupObject()) {
      PicassoUtils.cancelLoading(getContext(), viewHolder.userImageView);
      // Groups get a tile of their upper-cased initials in white on the theme accent color, not a
      // loaded picture.
      TextDrawable drawable = TextDrawable.builder().beginConfig().textColor(Color.WHITE)
          .useFont(Typeface.DEFAULT)
          .fontSize(Utils.convertDpToPixel(20))
          .bold()
          .toUpperCase()
          .endConfig()
          .buildRect(friend.getInitials(), ContextCompat.getColor(viewHolder.userImageView.getContext(), R.color.theme_accent));

      viewHolder.userImageView.setImageDrawable(drawable);
    } else {
      PicassoUtils.load(getContext(), friend.getImageUri(), viewHolder.userImageView, null, R.drawable.no_fb_img, true);
    }

    viewHolder.name.setText(friend.getName());

    //only show progress bar for the last item if we know we have more content to load
    if (position == getItemCount() - 1) {
      // The flags are set from outside through setIsGroupsLoaded and setIsFriendsLoaded; until
      // both are true the last row keeps the indicator.
      if (mIsFriendsLoaded && mIsGroupsLoaded) {
        viewHolder.loadingView.setVisibility(View.GONE);
      } else {
        viewHolder.loadingView.setVisibility(View.VISIBLE);
      }
    } else {
      viewHolder.loadingView.setVisibility(View.GONE);
    }

  }

  @Override
  public int getItemCount() {
    return mData.size();
  }

  //</editor-fold>

  //<editor-fold desc="Data updating methods">

  private void selectMemberAndAddToPendingReminder(FriendObject selectedUser) {
    // Marks each group that is covered once this friend is selected: every member is already
    // selected or is this friend. For example, with a selected, tapping b marks group [a,b] but
    // unmarks group [a,b,c] while c is unselected. The friend's own id is added by the click
    // handler after this returns. A group with no members passes the check and is marked.
    boolean selectTheSelectedUsersGroups;
    for (FriendObject friendOrGroup : mOriginalData) {
      if (!friendOrGroup.isGroupObject()) {
        continue;
      }
      selectTheSelectedUsersGroups = true;
      for (String id : friendOrGroup.getMembersList()) {
        //found a member in the group which is not selected nor related to the selected user
        if (!mSelectedItemsIds.contains(id) && !id.equals(selectedUser.getId())) {
          selectTheSelectedUsersGroups = false;
          break;
        }
      }

      if (selectTheSelectedUsersGroups) {
        if (!mSelectedItemsIds.contains(friendOrGroup.getId())) {
          mSelectedItemsIds.add(friendOrGroup.getId());
        }
      } else {
        mSelectedItemsIds.remove(friendOrGroup.getId());
      }
    }
    //ADD TO PENDING
    ReminderObject.getPendingReminder().addToFieldRecipients(selectedUser);

    notifyDataSetChanged();
  }

  private void unSelectMemberAndRemoveFromPendingReminder(FriendObject selectedUser) {

    // A group that contains the friend can no longer be fully selected, so its mark is dropped.
    for (FriendObject friendOrGroup : mOriginalData) {
      if (friendOrGroup.isGroupObject() && friendOrGroup.getMembersList().contains(selectedUser.getId())) {
        mSelectedItemsIds.remove(friendOrGroup.getId());
      }
    }
    //REMOVE FROM PENDING
    ReminderObject.getPendingReminder().removeFromFieldRecipients(selectedUser);

    notifyDataSetChanged();
  }

  /**
   * A group was tapped. One pass over the snapshot selects each member friend not yet selected and
   * adds it to the pending recipients, and marks each group whose members are all selected or
   * belong to the tapped group. Friends and groups are mixed in the list, so a group may be
   * checked before its member friends are added. The second test accepts those members anyway, so
   * the result does not depend on order. Example: tapping [a,b] marks group [a], itself, and
   * [a,b,c] only if c is selected.
   */
  private void selectMembersAndAddToPendingReminder(FriendObject selectedItem) {
    // Returns without a refresh when there is no item or snapshot.
    if (selectedItem == null || mOriginalData == null) return;

    boolean selectTheGroup = false;
    for (FriendObject friendOrGroup : mOriginalData) {
      if (!friendOrGroup.isGroupObject()) {
        //single friend
        if (selectedItem.getMembersList().contains(friendOrGroup.getId()) && !mSelectedItemsIds.contains(friendOrGroup.getId())) {
          mSelectedItemsIds.add(friendOrGroup.getId());
          //ADD TO PENDING
          ReminderObject.getPendingReminder().addToFieldRecipients(friendOrGroup);
        }
        continue;
      }

      selectTheGroup = true;
      for (String id : friendOrGroup.getMembersList()) {
        if (!mSelectedItemsIds.contains(id) && !selectedItem.getMembersList().contains(id)) {
          //found one user that is not selected nor one of the currently selected group's members
          selectTheGroup = false;
        }
      }

      //every member of the current group is selected or belongs to the selected group
      if (selectTheGroup) {
        if (!mSelectedItemsIds.contains(friendOrGroup.getId())) {
          mSelectedItemsIds.add(friendOrGroup.getId());
        }
      } else {
        mSelectedItemsIds.remove(friendOrGroup.getId());
      }
    }

    notifyDataSetChanged();
  }

  /**
   * A group was unselected. Its member friends are unselected and removed from the pending
   * recipients. A group stays marked only when every member is still selected and none belongs to
   * the unselected group. Example: unselecting [a,b] unmarks group [b,c] even if b and c were
   * selected, because b is in the unselected group. The test reads membership, not the partly
   * updated selection, so list order does not matter.
   */
  private void unSelectMembersAndRemoveFromPendingReminder(FriendObject unSelectedItem) {
    boolean keepTheGroupSelected;
    for (FriendObject friendOrGroup : mOriginalData) {
      if (!friendOrGroup.isGroupObject()) {
        if (unSelectedItem.getMembersList().contains(friendOrGroup.getId()) && mSelectedItemsIds.contains(friendOrGroup.getId())) {
          mSelectedItemsIds.remove(friendOrGroup.getId());
          //REMOVE FROM PENDING
          ReminderObject.getPendingReminder().removeFromFieldRecipients(friendOrGroup);
        }
        continue; //single friend
      }

      keepTheGroupSelected = true;
      for (String id : friendOrGroup.getMembersList()) {
        //found one user that is not selected or is one of the unSelected members
        if (!mSelectedItemsIds.contains(id) || unSelectedItem.getMembersList().contains(id)) {
          keepTheGroupSelected = false;
        }
      }

      if (keepTheGroupSelected) {
        //all the members of this group are still selected
        if (!mSelectedItemsIds.contains(friendOrGroup.getId())) {
          mSelectedItemsIds.add(friendOrGroup.getId());
        }
      } else {
        mSelectedItemsIds.remove(friendOrGroup.getId());
      }
    }

    notifyDataSetChanged();
  }

  /**
   * Remove all elements from the list.
   */
  public void clear() {
    mData.clear();
    notifyDataSetChanged();
  }

  /**
   * Add the specified object at the end of the array.
   *
   * @param object The object to add at the end of the array.
   */
  public void add(FriendObject object) {
    if (object == null) return;
    mData.add(object);
    notifyItemInserted(mData.indexOf(object));
  }

  /**
   * Adds the specified Collection at the end of the array.
   *
   * @param collection The Collection to add at the end of the array.
   */
  public void addAll(ArrayList<FriendObject> collection) {
    // An empty collection changes nothing and sends no notification.
    if (CollectionUtils.isEmpty(collection)) return;
    mData.addAll(collection);
    // The inserted range starts at the position of the first added element and spans
    // collection.size() rows.
    notifyItemRangeInserted(mData.indexOf(collection.get(0)), collection.size());
  }

  public void setOnListStateChangedListener(ListStateCallbacks callbacks) {
    mCallback = callbacks;
  }

  //</editor-fold>

  //<editor-fold desc="private methods & classes">

  private FriendObject getItem(int position) {
    return mData.get(position);
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    ViewGroup rootView;
    ImageView isSelectedView;
    ImageView userImageView;
    ViewGroup loadingView;
    TextView name;

    public ViewHolder(View itemView) {
      super(itemView);
      rootView = (ViewGroup) itemView;

      isSelectedView = (ImageView) rootView.findViewById(R.id.rfs_selected_imageview);
      userImageView = (ImageView) rootView.findViewById(R.id.rfs_icon);
      loadingView = (ViewGroup) rootView.findViewById(R.id.rfs_loading_view);
      name = (TextView) rootView.findViewById(R.id.rfs_username);
      rootView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Read at tap time, not bind time, because the row's position shifts when the filter or
          // the add methods change mData.
          final int position = getAdapterPosition();
          // While a filter pass rebuilds the list the row has no position, and the tap is dropped.
          if (position == RecyclerView.NO_POSITION) {
            return;
          }
          final FriendObject selectedItem = getItem(position);

          // The helpers run before the row's own id changes. For a group, the helper already marks
          // the tapped group itself, since all its members belong to it; the contains check below
          // keeps that from adding a duplicate.
          if (!mSelectedItemsIds.contains(selectedItem.getId())) {
            if (selectedItem.isGroupObject()) {
              selectMembersAndAddToPendingReminder(selectedItem);
            } else {
              selectMemberAndAddToPendingReminder(selectedItem);
            }
            if (!mSelectedItemsIds.contains(selectedItem.getId())) {
              mSelectedItemsIds.add(selectedItem.getId());
            }
            // Updates this holder's mark at once, before the rebind below.
            isSelectedView.setVisibility(View.VISIBLE);

          } else {
            if (selectedItem.isGroupObject()) {
              unSelectMembersAndRemoveFromPendingReminder(selectedItem);
            } else {
              unSelectMemberAndRemoveFromPendingReminder(selectedItem);
            }
            // For a group the helper has usually removed this id already; remove on a missing id
            // does nothing.
            mSelectedItemsIds.remove(selectedItem.getId());
            isSelectedView.setVisibility(View.INVISIBLE);
          }

          if (mCallback != null) {
            // Counts group ids as well, so a marked group alone reports that something is
            // selected.
            mCallback.onUserSelectionChanged(MembersRecyclerAdapter.mSelectedItemsIds.size() > 0);
          }

          // Rebinds the clicked row. The paths above have already refreshed every row, because a
          // change to a friend or a group can change the selection of groups.
          notifyItemChanged(position);
        }
      });
    }
  }

  /*
   * Filtering the members by name
   */
  private class MembersFilter extends Filter {

    /**
     * Runs on the Filter's worker thread and reads the snapshot, not mData. It keeps names that
     * contain the query as a substring, ignoring case in the default locale, so "an" matches
     * "Dana". An empty query returns a copy of the whole snapshot.
     */
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      constraint = constraint.toString().toLowerCase(Locale.getDefault());
      FilterResults result = new FilterResults();
      if (!TextUtils.isEmpty(constraint)) {
        ArrayList<FriendObject> filteredItems = new ArrayList<>();
        for (FriendObject p : mOriginalData) {
          if (p.getName().toLowerCase(Locale.getDefault()).contains(constraint)) {
            filteredItems.add(p);
          }
        }
        result.values = filteredItems;
        result.count = filteredItems.size();
      } else {
        // A copy, so the clear() in publishResults cannot empty the list it is about to add back.
        result.values = new ArrayList<>(mOriginalData);
        result.count = mOriginalData.size();
      }
      return result;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Replaces the rows on the UI thread: clear empties mData, then addAll appends the results.
      clear();
      addAll((ArrayList<FriendObject>) results.values);
      boolean isEmpty = results.count == 0;

      if (isEmpty != mWasEmpty) {
        mWasEmpty = isEmpty;
        if (mCallback != null) {
          mCallback.onEmptyStateChanged(isEmpty);
        }
      }
    }
  }

  public interface ListStateCallbacks {
    void onUserSelectionChanged(boolean isAnySelected);

    void onEmptyStateChanged(boolean isEmpty);
  }

  /**
   * Created on first use and reused, so every query goes through one MembersFilter.
   */
  public Filter getFilter() {
    if (mFilter == null) {
      mFilter = new MembersFilter();
    }
    return mFilter;
  }
  //</editor-fold>
}
