/*
 * Lists friends with their image and name. Tapping a row toggles a mute mark, and the public
 * mMutedItemsPositions records which rows are muted. The mark is stored by row index, not by
 * friend, so it belongs to whatever friend is at that position. Row views are built once and
 * reused, and on each bind they get the current position and the matching mute state.
 */
package com.bratanor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanor.custom.objects.FriendObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.PicassoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FriendsListAdapter extends ArrayAdapter<FriendObject> {

    private static final int ROW_FRIEND = R.layout.row_friend;
    /**
     * Holds muted row indexes as boxed Integers, at most once each, because a click adds an index
     * only when it is absent.
     */
    public ArrayList<Integer> mMutedItemsPositions;

    public FriendsListAdapter (Context context, List<FriendObject> list){
        super(context, ROW_FRIEND, list);
        mMutedItemsPositions = new ArrayList<Integer>();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(ROW_FRIEND, null);
            holder = new Holder();
            holder.image = (ImageView) convertView.findViewById(R.id.rf_icon);
            holder.name = (TextView) convertView.findViewById(R.id.rf_username);
            holder.mute = (ImageView) convertView.findViewById(R.id.rf_mute);
            // The position is written to the Holder on every bind, new or recycled, so the click
            // handler reads the row's current index from the view's tag.
            holder.position = position;

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
            holder.position = position;
        }

        final FriendObject userInfo = getItem(position);

        // For a null item the row is returned without being bound again.
        if (userInfo != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Holder h = (Holder) view.getTag();
                    if (mMutedItemsPositions.contains(h.position)){
                        // already muted, undo
                        mMutedItemsPositions.remove((Integer)h.position);
                        h.mute.setVisibility(View.INVISIBLE);
                    } else {
                        mMutedItemsPositions.add(h.position);
                        h.mute.setVisibility(View.VISIBLE);
                    }
                }
            });

            // A recycled row's mute icon is set again from the list, so it never keeps the state
            // of the row it showed before.
            if (mMutedItemsPositions.contains(position))holder.mute.setVisibility(View.VISIBLE);
            else holder.mute.setVisibility(View.INVISIBLE);

            if (holder.image != null){
                String imgUri = userInfo.getImageUri();
                PicassoUtils.load(getContext(), imgUri, holder.image, null, R.drawable.no_fb_img, true);
            }

            if (holder.name != null){
                holder.name.setText(userInfo.getName());
            }
        }
        return convertView;
    }

    @Override
    public void addAll(Collection<? extends FriendObject> collection) {
        super.addAll(collection);
    }

    private class Holder {
        ImageView image;
        TextView name;
        ImageView mute;
        int position;
    }

}
