/*
 * Shows groups in a RecyclerView, each row with the group name, a member count and a rounded-rect
 * initials badge, and keeps a multi-selection for an action mode. The host turns action mode on or
 * off with setActionModeState and gets row taps, long presses and the "selection became empty"
 * event through the RecyclerGroupsCallbacks it registers. The ViewHolder's listeners read and
 * change the adapter's action-mode flag and selection list. Changes to the list go through add,
 * addAll, remove, update or clear so each one is paired with the matching notify call.
 */
package com.bratanor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bratanor.interfaces.RecyclerGroupsCallbacks;
import com.bratanor.parse.objects.GroupObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;

public class GroupsRecyclerAdapter extends RecyclerView.Adapter<GroupsRecyclerAdapter.ViewHolder> {
    private static final int ROW_GROUP_LAYOUT_ID = R.layout.row_group;

    ArrayList<GroupObject> mDataSet;
    Context mContext;
    /**
     * Static, so it is shared by every instance and rewritten with 20dp converted to pixels by
     * each constructor.
     */
    private static int mFontSize;

    /**
     * While true, a tap toggles selection instead of being forwarded, and selected rows show their
     * indicator.
     */
    private boolean mIsInActionMode = false;
    /**
     * Holds the group objects themselves, so contains and indexOf match by the objects' equals,
     * not by position.
     */
    private ArrayList<GroupObject> mActionModeSelectedGroups = new ArrayList<GroupObject>();

    private RecyclerGroupsCallbacks mCallbacks;

    public GroupsRecyclerAdapter(Context context, ArrayList<GroupObject> dataSet) {
        super();
        this.mDataSet = dataSet;
        this.mContext = context;
        mFontSize = Utils.convertDpToPixel(20);
    }

    /**
     * Turning action mode off also drops the selection and refreshes the rows that showed an
     * indicator.
     */
    public void setActionModeState(boolean actionModeState){
        this.mIsInActionMode = actionModeState;
        if(!mIsInActionMode){
            cancelSelectedGroups();
        }
    }

    /**
     * Positions are collected before the clear because the selection list is what tells which rows
     * to refresh. Each refreshed row is rebound with an empty selection, so onBindViewHolder hides
     * its indicator.
     */
    public void cancelSelectedGroups() {
        ArrayList<Integer> selectedGroupPositions = new ArrayList<Integer>();
        for(GroupObject group : mActionModeSelectedGroups){
            selectedGroupPositions.add(mDataSet.indexOf(group));
        }

        mActionModeSelectedGroups.clear();

        for(Integer indexToRefresh : selectedGroupPositions){
            notifyItemChanged(indexToRefresh);
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(ROW_GROUP_LAYOUT_ID, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        GroupObject group = getItem(position);

        holder.groupName.setText(group.getGroupName());

        // For example, a count of 3 gives "3 " followed by the localized members string.
        holder.MembersCount.setText(group.getMembersCount() + " " + getContext().getString(R.string.members));

        // building group initial letter
        TextDrawable drawable = TextDrawable.builder()
                .beginConfig()
                .textColor(Color.WHITE)
                .useFont(Typeface.DEFAULT)
                .fontSize(mFontSize)
                .bold()
                .toUpperCase()
                .endConfig()
                .buildRoundRect(group.getGroupInitials(), ContextCompat.getColor(mContext, R.color.theme_accent), 2);

        if(drawable != null)
            holder.initials.setImageDrawable(drawable);

        // The indicator needs both conditions, so selections left over from outside action mode
        // never show.
        if(mIsInActionMode && isSelected(group)){
            holder.imageSelected.setVisibility(View.VISIBLE);
        }else {
            holder.imageSelected.setVisibility(View.GONE);
        }
    }

    private boolean isSelected(GroupObject group) {
        return mActionModeSelectedGroups.contains(group);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public Context getContext() {
        return mContext;
    }

    public GroupObject getItem(int position) {
        return mDataSet.get(position);
    }

    public ArrayList<GroupObject> getSelectedGroups() {
        // Returns a shallow copy, so the caller can change the list without changing the adapter's
        // selection.
        return (ArrayList<GroupObject>) mActionModeSelectedGroups.clone();
    }

    /**
     * Each index is looked up again right before its removal because every earlier removal shifts
     * the positions after it.
     */
    public void deleteSelectedGroups() {

        for(GroupObject selectedGroup : mActionModeSelectedGroups){
            remove(mDataSet.indexOf(selectedGroup));
        }

        mActionModeSelectedGroups.clear();
    }

    /**
     * The empty-selection callback fires only when a removal leaves nothing selected, not when
     * adding.
     */
    private void toggleGroupSelectedState(GroupObject clickedGroup, int position) {

        if(mActionModeSelectedGroups.contains(clickedGroup)){
            mActionModeSelectedGroups.remove(clickedGroup);

            if(mActionModeSelectedGroups.size() == 0 && mCallbacks != null){
                mCallbacks.OnEmptySelectionInActionMode();
            }
        }else {
            mActionModeSelectedGroups.add(clickedGroup);
        }

        // refresh the selection indicator
        notifyItemChanged(position);
    }

    public void add(GroupObject object) {
        mDataSet.add(object);
        notifyItemInserted(mDataSet.indexOf(object));
    }

    /**
     * The inserted range starts at the old size; for example, 5 existing groups plus 3 new ones
     * notify positions 5 to 7.
     */
    public void addAll(Collection<GroupObject> collection) {
        int insertStart = mDataSet.size();
        mDataSet.addAll(collection);
        notifyItemRangeInserted(insertStart, collection.size());
    }

    public void remove(int index) {
        mDataSet.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Removes only the first group whose id matches. The break is needed because continuing the
     * for-each after removing from mDataSet would throw ConcurrentModificationException.
     */
    public void removeGroupById(String groupId) {
        for (GroupObject group : mDataSet) {
            if (group.getObjectId().equals(groupId)) {
                remove(mDataSet.indexOf(group));
                break;
            }
        }
    }

    /**
     * A full refresh, since no per-item range is reported.
     */
    public void clear() {
        mDataSet.clear();
        notifyDataSetChanged();
    }

    /**
     * An equal group already in the list is replaced in place; otherwise the group is inserted at
     * the top, position 0.
     */
    public void update(GroupObject group) {
        int groupIndex = mDataSet.indexOf(group);
        if(groupIndex > -1){
            mDataSet.set(groupIndex, group);
            notifyItemChanged(groupIndex);
        }else {
            mDataSet.add(0, group);
            notifyItemInserted(0);
        }
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView groupName;
        TextView MembersCount;
        ImageView initials;
        ViewGroup rootView;
        ImageView imageSelected;

        public ViewHolder(View v) {
            super(v);
            rootView = (ViewGroup)v;

            groupName = (TextView)v.findViewById(R.id.rg_group_name);
            MembersCount = (TextView)v.findViewById(R.id.rg_members_count);

            imageSelected = (ImageView) rootView.findViewById(R.id.rr_user_image_selected);
            initials = (ImageView)v.findViewById(R.id.rg_initial_letter);

            rootView.setTag(this);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In action mode a tap toggles selection. Outside it, the tap is forwarded
                    // with the item and its position. A row that is leaving the list has no
                    // position, and its tap is dropped.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        // Ignores the tap when the row no longer has an adapter position.
                        return;
                    }
                    if (mIsInActionMode) {
                        final int position = getAdapterPosition();
                        GroupObject clickedGroup = GroupsRecyclerAdapter.this.getItem(position);
                        GroupsRecyclerAdapter.this.toggleGroupSelectedState(clickedGroup, position);
                    } else {
                        if (mCallbacks != null) {
                            mCallbacks.OnItemClickListener(
                                    GroupsRecyclerAdapter.this.getItem(getAdapterPosition()),
                                    getAdapterPosition());
                        }
                    }
                }
            });

            // A long press toggles the row's selection whether or not action mode is on. Returning
            // true consumes the event, so no ordinary click follows it, even for a row without a
            // position.
            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return true;
                    }
                    GroupObject clickedGroup = GroupsRecyclerAdapter.this.getItem(position);
                    GroupsRecyclerAdapter.this.toggleGroupSelectedState(clickedGroup, position);

                    // Only send the callback if we are entering action mode.
                    if (!mIsInActionMode) {
                        if (mCallbacks != null) {
                            mCallbacks.OnItemLongClickListener(
                                    GroupsRecyclerAdapter.this.getItem(getAdapterPosition()),
                                    getAdapterPosition());
                        }
                    }
                    return true;
                }
            });


        }
    }

    public void setRecyclerCallbacks(RecyclerGroupsCallbacks callbacks) {
        this.mCallbacks = callbacks;
    }
}
