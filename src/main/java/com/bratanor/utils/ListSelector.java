/*
 * Keeps one highlighted view among a list of views and supports stepping through them, as in a
 * multi-page flow. A click selects by view id. setSelected(View, true) highlights the view,
 * records it in mSelectedLayout and reports it to the callback. selectNext, selectPrev and
 * isOnLastFragment find the current position from mSelectedLayout. setSelectedByIndex highlights
 * without any callback. toggleSelectionByIndex keeps a separate multi-select list and reports null
 * to the callback.
 */
package com.bratanor.utils;

import android.view.View;

import com.bratanor.socialreminder.R;

import java.util.ArrayList;

public class ListSelector {

    private static final String TAG = "ListSelector";
    public static final int INDEX_NONE = -1;
    private ArrayList<View> mViewGroupsList = new ArrayList<>();
    private int mSelectedResourceId = R.drawable.card_bluest_rect_bg;
    private int mUnSelectedResourceId = R.drawable.card_blue_rect_bg;
    private LayoutCallbacks mCallbacks;
    View mSelectedLayout;
    /**
     * One listener instance is shared by every view, since it needs no per-view state.
     */
    private OnViewGroupClickListener onViewGroupClickListener = new OnViewGroupClickListener();


    private ArrayList<Integer> mSelectedList;

    /**
     * Only toggleSelectionByIndex reads this value. INDEX_NONE means no index is protected from
     * toggling.
     */
    int mFixedIndex = INDEX_NONE;


    public interface LayoutCallbacks {
        void onLayoutSelected(View layout);
    }

    /**
     * Every view starts with the unselected background. The callbacks are assigned after the loop,
     * but deselection never calls them anyway.
     */
    private void initSelector(ArrayList<View> viewGroups, LayoutCallbacks callbacks, int selectedResId, int unSelectedResId) {
        mViewGroupsList = viewGroups;
        mSelectedResourceId = selectedResId;
        mUnSelectedResourceId = unSelectedResId;
        for (View viewGroup : mViewGroupsList) {
            viewGroup.setClickable(true);
            viewGroup.setOnClickListener(onViewGroupClickListener);
            setSelected(viewGroup, false);
        }
        this.mCallbacks = callbacks;

        mSelectedList = new ArrayList<>();
    }

    public ListSelector(ArrayList<View> viewGroups, LayoutCallbacks callbacks) {
        initSelector(viewGroups, callbacks, mSelectedResourceId, mUnSelectedResourceId);
    }

    public ListSelector(ArrayList<View> viewGroups, LayoutCallbacks callbacks, int selectedResId, int unSelectedResId) {
        initSelector(viewGroups, callbacks, selectedResId, unSelectedResId);
    }

    public View getSelectedView() {
        return mSelectedLayout;
    }

    private void setSelected(View viewGroup, boolean selected) {
        int position = mViewGroupsList.indexOf(viewGroup);
        if (selected) {
            mSelectedLayout = viewGroup;
            viewGroup.setBackgroundResource(mSelectedResourceId);
            if (mCallbacks != null) {
                mCallbacks.onLayoutSelected(viewGroup);
            }
        } else {
            viewGroup.setBackgroundResource(mUnSelectedResourceId);
        }
    }

    /**
     * Matches by view id, not by list position. Every view with that id is highlighted and
     * reported in turn, and mSelectedLayout ends on the last match. If no view matches, all views
     * lose their highlight but mSelectedLayout keeps the previous view.
     */
    public void setSelected(int id) {
        for (View viewGroup : mViewGroupsList) {
            boolean isSelected = viewGroup.getId() == id;
            setSelected(viewGroup, isSelected);
        }
    }

    /**
     * No callback fires here. If the index is out of range, every view is unhighlighted and
     * mSelectedLayout is left unchanged.
     */
    public void setSelectedByIndex(int index) {
        for (int i = 0; i < mViewGroupsList.size(); i++) {
            boolean isSelected = i == index;
            View viewGroup = mViewGroupsList.get(i);
            if (isSelected) {
                mSelectedLayout = viewGroup;
                viewGroup.setBackgroundResource(mSelectedResourceId);
            } else {
                viewGroup.setBackgroundResource(mUnSelectedResourceId);
            }
        }
    }

    /**
     * Works on mSelectedList, which is separate from mSelectedLayout, so selectNext and selectPrev
     * do not see these toggles. The callback receives null rather than a view.
     */
    public void toggleSelectionByIndex(int position) {
        if (position == mFixedIndex) return;
        boolean isSelected = mSelectedList.contains(position);

        if (isSelected) {    //set selected --> not selected
            mSelectedList.remove(Integer.valueOf(position));
        } else {    // set not selected --> selected
            mSelectedList.add(position);
        }
        mViewGroupsList.get(position).setBackgroundResource(!isSelected ? mSelectedResourceId : mUnSelectedResourceId);
        if (mCallbacks != null) {
            mCallbacks.onLayoutSelected(null);
        }
    }

    /**
     * This only affects toggleSelectionByIndex. The single-selection methods ignore it.
     */
    public void setFixedIndex(int index) {
        mFixedIndex = index;
    }

    public boolean selectNext() {
        // With nothing selected, indexOf returns -1, so the first view is selected. For example,
        // with 3 views and index 1 selected, index 2 is selected, index 1 loses its highlight and
        // the method returns true; at index 2 it returns false.
        int selectedIndex = mViewGroupsList.indexOf(mSelectedLayout);
        if (selectedIndex < mViewGroupsList.size() - 1) {
            View nextSelectedView = mViewGroupsList.get(selectedIndex + 1);
            setSelected(nextSelectedView, true);
            // The new view is selected and reported before the old highlight is cleared. The guard
            // skips clearing when nothing was selected, which is index -1.
            if (selectedIndex >= 0) setSelected(mViewGroupsList.get(selectedIndex), false);
            return true;
        }
        return false;
    }

    /**
     * If nothing is selected, indexOf returns -1, so the result is false unless the list is empty.
     * With 0 views, -1 equals size - 1 and the result is true.
     */
    public boolean isOnLastFragment(){
        int selectedIndex = mViewGroupsList.indexOf(mSelectedLayout);
        return selectedIndex == mViewGroupsList.size() - 1;
    }

    /**
     * Returns false when the first view is selected or nothing is selected. Otherwise it selects
     * the previous view and then clears the current one, the same order as selectNext.
     */
    public boolean selectPrev() {
        int selectedIndex = mViewGroupsList.indexOf(mSelectedLayout);
        if (selectedIndex > 0) {
            View prev = mViewGroupsList.get(selectedIndex - 1);
            setSelected(prev, true);
            setSelected(mViewGroupsList.get(selectedIndex), false);
            return true;
        }
        return false;
    }

    private class OnViewGroupClickListener implements View.OnClickListener {
        @Override
        public synchronized void onClick(View view) {
            // Selection goes by the clicked view's id, so views that share an id are selected
            // together.
            setSelected(view.getId());
        }
    }
}
