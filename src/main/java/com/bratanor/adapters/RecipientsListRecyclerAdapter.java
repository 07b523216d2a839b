/*
 * Shows each recipient of a RecyclerView as a profile picture, bound from the list passed to the
 * constructor, with no copy made. Rows take no action on tap or long press.
 */
package com.bratanor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratanor.custom.objects.FriendObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.PicassoUtils;

import java.util.ArrayList;

public class RecipientsListRecyclerAdapter extends RecyclerView.Adapter<RecipientsListRecyclerAdapter.ViewHolder> {
  //<editor-fold desc="Members">

  private static final int ROW_RECIPIENT_LAYOUT_ID = R.layout.row_recipient;
  private final ArrayList<FriendObject> mDataSet;
  private Context mContext;
  //</editor-fold>


  //<editor-fold desc="Ctors">

  public RecipientsListRecyclerAdapter(Context context, ArrayList<FriendObject> receiversList) {
    mContext = context;

    // Held without copying, so changes to the caller's list show up after the caller notifies the
    // adapter.
    mDataSet = receiversList;
  }

  //</editor-fold>

  //<editor-fold desc="Getters & Setters">

  public Context getContext() {
    return mContext;
  }

  private FriendObject getItem(int position) {
    return mDataSet.get(position);
  }

  //</editor-fold>

  //<editor-fold desc="Recycler Implementation">

  @Override
  public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
    View view = LayoutInflater.from(viewGroup.getContext()).inflate(ROW_RECIPIENT_LAYOUT_ID, viewGroup, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder viewHolder, int position) {
    // Each bind loads the recipient's picture, with R.drawable.no_fb_img passed as the fallback
    // image.
    PicassoUtils.load(getContext(), getItem(position).getImageUri(), viewHolder.image, null, R.drawable.no_fb_img, true);
  }

  @Override
  public int getItemCount() {
    return mDataSet.size();
  }

  //</editor-fold>

  //<editor-fold desc="Inner classes">

  public class ViewHolder extends RecyclerView.ViewHolder {
    public ViewGroup rootView;

    public ImageView image;


    public ViewHolder(View itemView) {
      super(itemView);
      rootView = (ViewGroup) itemView;
      image = (ImageView) rootView.findViewById(R.id.row_recipient_image);

      // Setting a listener makes the row clickable, but a tap runs no code.
      rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
      });

      rootView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // Returning false reports the long press as not handled.
          return false;
        }
      });
    }
  }

  //</editor-fold>
}
