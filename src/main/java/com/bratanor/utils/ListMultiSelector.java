/*
 * Turns a list of views into a multi-select group. Each view gets a click listener that toggles
 * its list index in mSelectedList and swaps its background between the selected and unselected
 * drawables. After each toggle the callback receives a new list of the selected indexes, shifted
 * to start at 1 and in the order they were selected. Once an index is fixed with setFixedIndex, it
 * is selected and toggles can no longer deselect it.
 */
package com.bratanor.utils;

import android.view.View;

import com.bratanor.socialreminder.R;

import java.util.ArrayList;

public class ListMultiSelector {

    private static final String TAG = "ListMultiSelector";
    private ArrayList<View> mViewGroupsList = new ArrayList<>();
    /**
     * These defaults are set before a constructor body runs, so the two-argument constructor
     * passes them through to initSelector.
     */
    private int mSelectedResourceId = R.drawable.card_bluest_rect_bg;
    private int mUnSelectedResourceId = R.drawable.card_blue_rect_bg;
    private LayoutCallbacks mCallbacks;
    View mSelectedLayout;

    private ArrayList<Integer> mSelectedList;

    int mFixedIndex = -1;


    public interface LayoutCallbacks {
        void onSelectionChanged(ArrayList<Integer> selected);
    }

    /**
     * Existing backgrounds are not reset here, so each view keeps its current background until its
     * first toggle.
     */
    private void initSelector(ArrayList<View> viewGroups, LayoutCallbacks callbacks, int selectedResId, int unSelectedResId) {
        mViewGroupsList = viewGroups;
        mSelectedResourceId = selectedResId;
        mUnSelectedResourceId = unSelectedResId;
        for (View viewGroup : mViewGroupsList) {
            viewGroup.setClickable(true);
            viewGroup.setOnClickListener(new OnViewGroupClickListener());
        }
        this.mCallbacks = callbacks;
        mSelectedList = new ArrayList<>();
    }

    public ListMultiSelector(ArrayList<View> viewGroups, LayoutCallbacks callbacks) {
        initSelector(viewGroups, callbacks, mSelectedResourceId, mUnSelectedResourceId);
    }

    public ListMultiSelector(ArrayList<View> viewGroups, LayoutCallbacks callbacks, int selectedResId, int unSelectedResId) {
        initSelector(viewGroups, callbacks, selectedResId, unSelectedResId);
    }

    public int getSelectedListSize() {
        return mSelectedList.size();
    }

    public View getSelectedView() {
        return mSelectedLayout;
    }

    private void setSelectedWithoutInformingUI(View viewGroup, boolean selected) {
        if (selected) {
            mSelectedLayout = viewGroup;
            viewGroup.setBackgroundResource(mSelectedResourceId);
        } else {
            viewGroup.setBackgroundResource(mUnSelectedResourceId);
        }
    }

    private class OnViewGroupClickListener implements View.OnClickListener {
        @Override
        public synchronized void onClick(View view) {
            // The view's position in the list is its index. That position is 0-based here and
            // becomes 1-based only in the callback list.
            int index = mViewGroupsList.indexOf(view);
            toggleSelectionByIndex(index);
        }
    }

    /**
     * For example, selecting index 0 and then index 2 reports [1, 3], and toggling index 0 again
     * reports [3].
     */
    public void toggleSelectionByIndex(int position) {
        if (position == mFixedIndex) return;
        boolean isSelected = mSelectedList.contains(position);

        if (isSelected) {    //set selected --> not selected
            // Integer.valueOf makes remove delete by value. remove(int) would instead delete the
            // element at that position.
            mSelectedList.remove(Integer.valueOf(position));
        } else {    // set not selected --> selected
            mSelectedList.add(position);
        }
        mViewGroupsList.get(position).setBackgroundResource(isSelected ? mUnSelectedResourceId : mSelectedResourceId);
        if (mCallbacks != null) {
            ArrayList<Integer> copyForReturn = new ArrayList<>();
            for (Integer index : mSelectedList) {
                Integer itemIndex = index + 1;
                copyForReturn.add(itemIndex);
            }
            mCallbacks.onSelectionChanged(copyForReturn);
        }
    }

    /**
     * The toggle must run before mFixedIndex is set, or toggleSelectionByIndex would return early
     * and leave the index unselected. An index that is not yet selected fires the callback once.
     */
    public void setFixedIndex(int index) {
        if (!mSelectedList.contains(index)) {
            toggleSelectionByIndex(index);
        }
        mFixedIndex = index;
    }


    /**
     * The loop runs over the views rather than mSelectedList, so toggling does not change the list
     * being iterated. Each deselection fires the callback, and a fixed index stays selected
     * because its toggle returns early.
     */
    public void clearAllSelected() {
        for (View view : mViewGroupsList) {
            int index = mViewGroupsList.indexOf(view);
            if (mSelectedList.contains(index)) {
                toggleSelectionByIndex(index);
            }
        }
    }
}
