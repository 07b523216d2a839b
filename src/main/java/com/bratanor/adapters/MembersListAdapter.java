/*
 * Shows friends and groups to pick reminder recipients, and adds or removes each picked friend on
 * the pending reminder. Selection is kept as a static list of ids, and a group counts as selected
 * only while every member in its list is selected. Picking or dropping a member or group
 * recomputes the groups' states over mOriginalData, a snapshot of the full list. The filter also
 * reads that snapshot, so saveList must be called after the list grows. The last row shows a
 * loading view until both static load flags are set.
 */
package com.bratanor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bratanor.custom.objects.FriendObject;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.PicassoUtils;
import com.bratanor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MembersListAdapter extends ArrayAdapter<FriendObject> {
    private static final int ROW_FRIEND = R.layout.row_friend_selector;

    private List<FriendObject> mData;
    private ArrayList<FriendObject> mOriginalData;
    /**
     * Public and static, so it is shared by all instances and emptied by each constructor. It
     * holds friend ids and group ids side by side.
     */
    public static ArrayList<String> mSelectedItemsIds;
    /**
     * Both flags are static, so they are shared across instances and survive a new adapter.
     */
    private static boolean mIsFriendsLoaded;
    private static boolean mIsGroupsLoaded;

    private ListStateCallbacks mCallback;
    private MembersFilter mFilter;
    private boolean mWasEmpty = false;
    
    public void setIsGroupsLoaded(boolean hasLoaded){
    	mIsGroupsLoaded = hasLoaded;
    }
    
    public void setIsFriendsLoaded(boolean hasLoaded){
    	mIsFriendsLoaded = hasLoaded;
    }

    public MembersListAdapter(Context context, List<FriendObject> values) {
        super(context, ROW_FRIEND, values);

        mData = values;
        mSelectedItemsIds = new ArrayList<String>();

        // Takes the snapshot right away so filtering and group checks have a full list from the
        // start.
        saveList();
    }

    /**
     * Copies the current list; later additions are seen by the filter and the selection logic only
     * after another call.
     */
    public void saveList() {
        mOriginalData = new ArrayList<FriendObject>(mData);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(ROW_FRIEND, null);

            holder = new Holder();
            holder.isSelectedView = (ImageView) convertView.findViewById(R.id.rfs_selected_imageview);
            holder.name = (TextView) convertView.findViewById(R.id.rfs_username);
            holder.userImageView = (ImageView) convertView.findViewById(R.id.rfs_icon);
            holder.loadingView = (ViewGroup) convertView.findViewById(R.id.rfs_loading_view);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        convertView.setVisibility(View.VISIBLE);

        FriendObject friend = getItem(position);

        // The listener captures this bind's position, and a new listener is set on each bind so a
        // recycled row gets the current one.
        convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Holder clickedHolder = (Holder) v.getTag();
				FriendObject friend = getItem(position);

				if(!mSelectedItemsIds.contains(friend.getId())){
					if(friend.isGroupObject()){
						selectMembersAndAddToPendingReminder(friend);
					}else {
						selectMemberAndAddToPendingReminder(friend);
					}

					// Checked again because selecting a group can already have added the group's
					// own id while recomputing the groups.
					if(!mSelectedItemsIds.contains(friend.getId()))
						mSelectedItemsIds.add(friend.getId());
					
					clickedHolder.isSelectedView.setVisibility(View.VISIBLE);
				}else{
					if(friend.isGroupObject()){
						unSelectMembersAndRemoveFromPendingReminder(friend);
					}else {
						unSelectMemberAndRemoveFromPendingReminder(friend);
					}

					mSelectedItemsIds.remove(friend.getId());
						
					clickedHolder.isSelectedView.setVisibility(View.INVISIBLE);
				}

				if(mCallback != null)
					mCallback.onUserSelectionChanged(mSelectedItemsIds.size() > 0);
				
				// A full redraw, since one click can change the indicators of many other rows.
				notifyDataSetChanged();
			}
		});
        
        // Sets the indicator from the shared id list so a recycled row does not keep the previous
        // row's state.
        if(mSelectedItemsIds.contains(friend.getId())){
			holder.isSelectedView.setVisibility(View.VISIBLE);
		}else {
			holder.isSelectedView.setVisibility(View.INVISIBLE);
		}

        if(friend.isGroupObject()){
			// Cancels any image load still pending for this recycled view, so a late image cannot
			// replace the initials badge.
			PicassoUtils.cancelLoading(getContext(), holder.userImageView); // clear image when same view is attempting to load different one
			// building user initial letter
	        TextDrawable drawable = TextDrawable.builder()
	        		.beginConfig()
	        		.textColor(Color.WHITE)
					.useFont(Typeface.DEFAULT)
					.fontSize(Utils.convertDpToPixel(20)) // size in px
			        .bold().toUpperCase().endConfig()
			        .buildRect(friend.getInitials(), ContextCompat.getColor(holder.userImageView.getContext(), R.color.theme_accent));

	        holder.userImageView.setImageDrawable(drawable);
		}else {
			PicassoUtils.load(getContext(), friend.getImageUri(), holder.userImageView, null, R.drawable.no_fb_img, false);
		}
        
        holder.name.setText(friend.getName());

        // show the loading view at the bottom if we haven't finished loading all.
        if(position == getCount() - 1){
            if(mIsFriendsLoaded && mIsGroupsLoaded){
                holder.loadingView.setVisibility(View.GONE);
            }else {
                holder.loadingView.setVisibility(View.VISIBLE);
            }
        }else {
            holder.loadingView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * A group becomes selected when every member id is either already selected or is the member
     * being picked. For example, a group of {a, b} with a selected becomes selected when b is
     * picked. A group with an empty member list counts as all selected.
     */
    private void selectMemberAndAddToPendingReminder(FriendObject member) {
    	for(FriendObject localFriend : mOriginalData){
    		if(localFriend.isGroupObject()) {
        		boolean isAllSelected = true;
        		for(String friendId : localFriend.getMembersList()) {
        			if(!mSelectedItemsIds.contains(friendId) && !friendId.equals(member.getId())){
        				isAllSelected = false;
        				break;
        			}
        		}

        		if(isAllSelected){
        			if(!mSelectedItemsIds.contains(localFriend.getId()))
    					mSelectedItemsIds.add(localFriend.getId());
        		}else {
        			mSelectedItemsIds.remove(localFriend.getId());
        		}
        	}
    	}

        ReminderObject.getPendingReminder().addToFieldRecipients(member);
    }

    /**
     * Any group containing the dropped member stops being fully selected, so its id is removed.
     */
    private void unSelectMemberAndRemoveFromPendingReminder(FriendObject member) {
    	for(FriendObject localFriend : mOriginalData){
    		if(localFriend.isGroupObject()) {
    			if(localFriend.getMembersList().contains(member.getId())){
    				mSelectedItemsIds.remove(localFriend.getId());
    			}
        	}
    	}
        ReminderObject.getPendingReminder().removeFromFieldRecipients(member);
    }

    /**
     * Selects each friend in the group's member list and adds them to the pending reminder, then
     * recomputes every group with the clicked group's members counted as selected. The clicked
     * group is also in the snapshot and passes its own check, so it gets its id here.
     */
    private void selectMembersAndAddToPendingReminder(FriendObject group) {
        if(group == null || mOriginalData == null)
            return;

    	for(FriendObject localFriend : mOriginalData){
    		if(!localFriend.isGroupObject()) {
    			if(group.getMembersList().contains(localFriend.getId()) && !mSelectedItemsIds.contains(localFriend.getId())){
        			mSelectedItemsIds.add(localFriend.getId());
                    ReminderObject.getPendingReminder().addToFieldRecipients(localFriend);
        		}
        	}else {
        		boolean isAllSelected = true;
        		for(String friendId : localFriend.getMembersList()) {
        			if(!mSelectedItemsIds.contains(friendId) && !group.getMembersList().contains(friendId)){
        				isAllSelected = false;
        				break;
        			}
        		}
        		
        		if(isAllSelected){
        			if(!mSelectedItemsIds.contains(localFriend.getId()))
    					mSelectedItemsIds.add(localFriend.getId());
        		}else {
        			mSelectedItemsIds.remove(localFriend.getId());
        		}
        	}
    	}
    }

    /**
     * Drops the group's selected members from the id list and the pending reminder. Another group
     * stays selected only if all its members are still selected and none is in the clicked group,
     * so the clicked group itself is always cleared.
     */
    private void unSelectMembersAndRemoveFromPendingReminder(FriendObject group) {
    	for(FriendObject localFriend : mOriginalData){
    		if(!localFriend.isGroupObject()) {
    			if(group.getMembersList().contains(localFriend.getId()) && mSelectedItemsIds.contains(localFriend.getId())){
        			mSelectedItemsIds.remove(localFriend.getId());
                    // update reminder object as well (remove member form members field)
                    ReminderObject.getPendingReminder().removeFromFieldRecipients(localFriend);
        		}
        	}else {
        		boolean isAllSelected = true;
        		for(String friendId : localFriend.getMembersList()) {
        			if(!mSelectedItemsIds.contains(friendId) || group.getMembersList().contains(friendId)){
        				isAllSelected = false;
        				break;
        			}
        		}
        		
        		if(isAllSelected){
        			if(!mSelectedItemsIds.contains(localFriend.getId()))
    					mSelectedItemsIds.add(localFriend.getId());
        		}else {
        			mSelectedItemsIds.remove(localFriend.getId());
        		}
        	}
    	}
    }

    public void setOnListStateChangedListener(ListStateCallbacks listener) {
        this.mCallback = listener;
    }

    private class Holder {
        TextView name;
        ImageView isSelectedView;
        ImageView userImageView;
        ViewGroup loadingView;
    }

    /**
     * onEmptyStateChanged fires only when filtering moves between empty and non-empty results;
     * onUserSelectionChanged fires after each click.
     */
    public interface ListStateCallbacks {
        public void onEmptyStateChanged(boolean isEmpty);
        public void onUserSelectionChanged(boolean isSelected);
    }

    @Override
    public Filter getFilter() {
        if(mFilter == null) {
            mFilter = new MembersFilter();
        }

        return mFilter;
    }

    private class MembersFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is case-insensitive under the default locale and uses contains, so "an"
            // matches "Dana" as well as "Anna".
            String prefix = constraint.toString().toLowerCase(Locale.getDefault());

            FilterResults filterResults = new FilterResults();
            if(TextUtils.isEmpty(prefix)) {
                // An empty constraint returns a copy of the full snapshot, so publishResults can
                // clear the adapter without losing the saved list.
                ArrayList<FriendObject> list = new ArrayList<FriendObject>(mOriginalData);
                filterResults.values = list;
                filterResults.count = list.size();

            } else  {
                final ArrayList<FriendObject> list = mOriginalData;
                final ArrayList<FriendObject> newList = new ArrayList<FriendObject>();

                for(FriendObject friendObject : list) {
                    final String name = friendObject.getName().toLowerCase(Locale.getDefault());

                    if(name.contains(prefix))
                        newList.add(friendObject);
                }

                filterResults.values = newList;
                filterResults.count = newList.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the adapter's contents with the filtered list; mOriginalData is not
            // touched.
            clear();

            addAll((ArrayList<FriendObject>) results.values);

            boolean isEmpty = results.count == 0 ? true : false;
            // mWasEmpty starts false, so a first non-empty result does not fire the callback while
            // a first empty result does.
            if(isEmpty != mWasEmpty) {
                mWasEmpty = isEmpty;

                if(mCallback != null)
                    mCallback.onEmptyStateChanged(isEmpty);
            }

            notifyDataSetChanged();
        }
    }
}
