/*
 * Shows each recipient in an ArrayAdapter list as a profile picture only, and reuses a recycled
 * row view when one is given.
 */
package com.bratanor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bratanor.custom.objects.FriendObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.PicassoUtils;

import java.util.ArrayList;

public class RecipientsListAdapter extends ArrayAdapter<FriendObject> {
  private static final int ROW_RECIPIENT_LAYOUT_ID = R.layout.row_recipient;
  private final ArrayList<FriendObject> values;

  public RecipientsListAdapter(Context context, ArrayList<FriendObject> recipientsList) {
    super(context, ROW_RECIPIENT_LAYOUT_ID, recipientsList);
    this.values = recipientsList;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // 1. Create inflater
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // 2. Get rowView from inflater
      convertView = inflater.inflate(ROW_RECIPIENT_LAYOUT_ID, null);
    }

    // Looked up on every call, because the row keeps no view holder.
    ImageView profileImage = (ImageView) convertView.findViewById(R.id.row_recipient_image);

    // getItem reads from the list passed to super, which is also held in values.
    PicassoUtils.load(getContext(), getItem(position).getImageUri(), profileImage, null, R.drawable.no_fb_img, true);
    return convertView;
  }
}
