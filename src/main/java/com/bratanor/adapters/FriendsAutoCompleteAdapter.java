/*
 * Friend suggestions for an autocomplete field. loadCachedFriends asks CurrentUser for the cached
 * friends, and the callbacks turn GraphUsers into FriendObjects and add any new ones to the filter
 * source through addAll. Typing runs the filter: performFiltering picks the source entries whose
 * name contains the typed text, ignoring case, and publishResults replaces the rows shown. The
 * source list is locked both while filtering and while it is being added to.
 */
package com.bratanor.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanor.custom.objects.FriendObject;
import com.bratanor.custom.objects.GraphUser;
import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.PicassoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Suggests friends whose name contains the typed text. mOriginalValues is the full source, and
 * the base adapter's own list holds the rows currently shown.
 */
public class FriendsAutoCompleteAdapter extends ArrayAdapter<FriendObject> implements Filterable{

    private static final int ROW_FRIEND_LAYOUT_ID = R.layout.row_friend_autocomplete;
    /**
     * One static empty list, shared by all instances, is returned for an empty query.
     * publishResults only reads it, so it stays empty.
     */
    private static ArrayList<FriendObject> mEmptyList = new ArrayList<>();
    /**
     * The caller's list is kept by reference, so friends added through addAll also appear in that
     * list.
     */
    private ArrayList<FriendObject> mOriginalValues;

    public FriendsAutoCompleteAdapter(Context context, ArrayList<FriendObject> list){
        // Each instance has its own backing list, so clear() and adding to it change only its own
        // visible rows. The list passed in is only the source for filtering.
        super(context, ROW_FRIEND_LAYOUT_ID, new ArrayList<FriendObject>());
        mOriginalValues = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(ROW_FRIEND_LAYOUT_ID, null);
            Holder holder = new Holder();
            holder.image = (ImageView) convertView.findViewById(R.id.rfac_icon);
            holder.name = (TextView) convertView.findViewById(R.id.rfac_username);
            convertView.setTag(holder);
        }

        Holder h = (Holder) convertView.getTag();
        // Each view is set only if the layout has it.
        if (h.image != null){
            PicassoUtils.load(getContext(), getItem(position).getImageUri(), h.image, null,R.drawable.no_fb_img, true);
        }
        if (h.name != null){
            h.name.setText(getItem(position).getName());
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    android.widget.Filter filter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            return ((FriendObject) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<FriendObject> fitems = new ArrayList<FriendObject>();
            // A null or empty query returns no suggestions, so nothing shows until something is
            // typed.
            if(!TextUtils.isEmpty(constraint)) {
                // Runs on a worker thread while addAll may add on the UI thread; both hold the lock.
                synchronized (mOriginalValues) {
                for (FriendObject item : mOriginalValues) {
                    // Both sides are lowercased with the default locale. For example, "ab" matches
                    // both "Cab" and "ABE".
                    if (item.getName().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))){
                        fitems.add(item);
                    }
                }
                }
                filterResults.values = fitems;
                filterResults.count = fitems.size();
            } else {
                filterResults.values = mEmptyList;
                filterResults.count = mEmptyList.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // clear() empties the backing list. Results are then added to it through the base
            // addAll (this class's addAll feeds the filter source), and one notify refreshes the rows.
            clear();
            ArrayList<FriendObject> fitems = (ArrayList<FriendObject>) results.values;
            // A null or empty result skips the add, which leaves the shown rows cleared.
            if (!CollectionUtils.isEmpty(fitems))FriendsAutoCompleteAdapter.super.addAll(fitems);
            notifyDataSetChanged();
        }
    };

    @Override
    public void addAll(Collection<? extends FriendObject> collection) {
        synchronized (mOriginalValues) {
        for (FriendObject friend : collection){
            if (!mOriginalValues.contains(friend))mOriginalValues.add(friend);
        }
        }
        notifyDataSetChanged();
    }

    /**
     * Fills the suggestions with the cached Facebook friends of the user.
     */
    public void loadCachedFriends(final Activity activity) {
        CurrentUser.getInstance().getCachedFriends(new CurrentUser.GraphFriendsListCallback() {

            @Override
            public void onDone(List<GraphUser> friends) {
                // clear() empties only the shown rows, not the source. A non-empty result is then
                // merged into the source, and an empty one changes nothing.
                if (!CollectionUtils.isEmpty(friends)) {
                    clear();
                    addUsersToAutoCompleteAdapter(activity, friends);
                }

            }

            @Override
            public void onFriendsAdded(List<GraphUser> friends) {
                // Friends added later are merged in without clearing anything.
                if (!CollectionUtils.isEmpty(friends)) {
                    addUsersToAutoCompleteAdapter(activity, friends);
                }

            }

            @Override
            public void onFriendsRemoved(List<GraphUser> friends) {
            }

            @Override
            public void onError() {
            }
        }, false);
    }

    private void addUsersToAutoCompleteAdapter(Activity activity, List<GraphUser> users) {

        // If the activity is finishing, nothing is converted or added.
        if (activity.isFinishing()) {
            return;
        }

        List<FriendObject> allFriends = FriendObject.convertFromGraphUsers(users);

        addAll(allFriends);
    }

    private class Holder {
        ImageView image;
        TextView name;
    }


}
