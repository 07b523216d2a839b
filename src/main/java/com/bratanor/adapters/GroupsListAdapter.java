/*
 * Shows each group's name, a member count, and a rounded tile of its initials drawn with
 * TextDrawable. Row views are built once and reused, and the first row gets extra top padding.
 */
package com.bratanor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bratanor.parse.objects.GroupObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.Utils;

import java.util.ArrayList;

public class GroupsListAdapter extends ArrayAdapter<GroupObject> {

    private static final int ROW_GROUP_LAYOUT_ID = R.layout.row_group;
    /**
     * Static and reset by every constructor, so all instances share the pixel size for 20dp last
     * computed.
     */
    private static int mFontSize;

    public GroupsListAdapter(Context context, ArrayList<GroupObject> list) {
        super(context, ROW_GROUP_LAYOUT_ID, list);
        mFontSize = Utils.convertDpToPixel(20);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(ROW_GROUP_LAYOUT_ID, null);
            Holder holder = new Holder();
            holder.rootView = (ViewGroup) convertView;
            holder.groupName = (TextView) convertView.findViewById(R.id.rg_group_name);
            holder.MembersCount = (TextView) convertView.findViewById(R.id.rg_members_count);
            holder.initials = (ImageView) convertView.findViewById(R.id.rg_initial_letter);
            convertView.setTag(holder);
        }

        Holder h = (Holder) convertView.getTag();
        GroupObject item = getItem(position);
        // Padding is set on every bind because rows are recycled. Without the else branch, a row
        // that once held position 0 would keep its 50px top padding.
        if (position == 0) {
            h.rootView.setPadding(0, 50, 0, 0);
        } else {
            h.rootView.setPadding(0, 0, 0, 0);
        }


        h.groupName.setText(item.getGroupName());
        // The count is followed by a fixed word, for example 3 gives "3 Members".
        h.MembersCount.setText(item.getMembersCount() + " Members");
        // A new drawable is built on each bind: bold uppercase white initials on the theme group
        // card color, with a corner radius of 2.
        TextDrawable drawable = TextDrawable.builder().beginConfig().textColor(Color.WHITE)
                .useFont(Typeface.DEFAULT).fontSize(mFontSize) /* size in px */
                .bold().toUpperCase().endConfig().buildRoundRect(item.getGroupInitials(),
                        getContext().getResources().getColor(R.color.theme_group_card_bg), 2);
        h.initials.setImageDrawable(drawable);

        return convertView;
    }


    private class Holder {
        TextView groupName;
        TextView MembersCount;
        ImageView initials;
        ViewGroup rootView ;
    }

}
