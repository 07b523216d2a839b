/*
 * Shows each reminder's sender image in a row, builds each row view once and reuses it on later
 * binds, and passes row clicks to an optional callback as a list position. The selected reminder
 * id can be set either from a position or directly, and both ways refresh the list.
 */
package com.bratanor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.PicassoUtils;

import java.util.ArrayList;

public class ActivatedRemindersListAdapter  extends ArrayAdapter<ReminderObject> {

    private static final int ROW_REMINDER_LAYOUT_ID = R.layout.row_activated_reminder;

    /**
     * Stored as an object id rather than a position. Both setters write it and then call
     * notifyDataSetChanged.
     */
    private String SelectedReminderId = null;
    private AListCallbacks mCallback;

    public interface AListCallbacks {
        public void onItemClicked(int pos);
    }

    public ActivatedRemindersListAdapter(Context context, ArrayList<ReminderObject> list){
        super(context, ROW_REMINDER_LAYOUT_ID, list);
    }

    public void setSelectedReminder(int position){
        // The position must be a valid index into the list, because getItem reads the backing list
        // at that index.
        SelectedReminderId = getItem(position).getObjectId();
        notifyDataSetChanged();
    }

    public void setSelectedReminder (String reminderId){
        SelectedReminderId = reminderId;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated and given a Holder. Recycled rows reuse the Holder kept in
        // their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(ROW_REMINDER_LAYOUT_ID, null);
            Holder holder = new Holder();
            holder.profileImage = (ImageView) convertView.findViewById(R.id.rar_profile_image);
            convertView.setTag(holder);
        }

        Holder h = (Holder) convertView.getTag();
        ReminderObject item = getItem(position);
        // Rows are recycled, so the image is loaded again on every bind for the current item.
        PicassoUtils.load(getContext(), item.getFieldSenderImageUri(), h.profileImage, null, R.drawable.no_fb_img, true);
        // A fresh listener is set on each bind, so a recycled row reports its current position and
        // not the one it had before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until setOnItemClickCallback has been called, clicks do nothing.
                if (mCallback != null)mCallback.onItemClicked(position);
            }
        });

        return convertView;
    }

    public void setOnItemClickCallback(AListCallbacks callback){
        mCallback = callback;
    }

    private class Holder {
        ImageView profileImage;
        TextView senderName;
    }

}
