/*
 * Shows each reminder as its sender's profile picture, backed directly by the list given to the
 * constructor. A tap or long press passes the reminder, its position and, for a tap, the image
 * view to RecyclerRemindersCallbacks. add and remove change the list and notify the matching
 * position so the RecyclerView can animate the change.
 */
package com.bratanor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratanor.interfaces.RecyclerRemindersCallbacks;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.PicassoUtils;

import java.util.ArrayList;

public class PopUpRemindersRecyclerAdapter extends RecyclerView.Adapter<PopUpRemindersRecyclerAdapter.ViewHolder> {
  //<editor-fold desc="Members">

  private static final int ROW_REMINDER_LAYOUT_ID = R.layout.row_activated_reminder;
  /**
   * The caller's list itself, so add and remove here also change the caller's list.
   */
  private final ArrayList<ReminderObject> mDataSet;
  private String selectedReminderId;
  private Context mContext;
  private RecyclerRemindersCallbacks mCallbacks;
  //</editor-fold>


  //<editor-fold desc="Ctors">

  public PopUpRemindersRecyclerAdapter(Context context, ArrayList<ReminderObject> dataSet) {
    mContext = context;
    mDataSet = dataSet;
  }

  //</editor-fold>

  //<editor-fold desc="Getters & Setters">

  public Context getContext() {
    return mContext;
  }

  public ReminderObject getItem(int position) {
    return mDataSet.get(position);
  }

  public void setSelectedReminderId(String reminderId) {
    selectedReminderId = reminderId;
  }

  public void remove(ReminderObject reminderObject) {
    // The index is read before removal, since it cannot be found afterwards.
    int position = mDataSet.indexOf(reminderObject);
    mDataSet.remove(reminderObject);
    notifyItemRemoved(position);
  }

  public void setRecyclerCallbacks(RecyclerRemindersCallbacks callbacks) {
    mCallbacks = callbacks;
  }

  //</editor-fold>

  //<editor-fold desc="Recycler Implementation">

  @Override
  public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
    View view = LayoutInflater.from(viewGroup.getContext()).inflate(ROW_REMINDER_LAYOUT_ID, viewGroup, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder viewHolder, int position) {
    ReminderObject currentReminder = getItem(position);

    // Only the sender's picture is bound; R.drawable.no_fb_img is passed as the fallback image.
    PicassoUtils.load(getContext(), currentReminder.getFieldSenderImageUri(), viewHolder.profileImage, null, R.drawable.no_fb_img, true);
  }

  @Override
  public int getItemCount() {
    return mDataSet.size();
  }

  //</editor-fold>

  //<editor-fold desc="UI interactions">

  public void add(ReminderObject object){
    // Appends at the current size; with three items the new one goes to index 3, and that index is
    // notified.
    int position = getItemCount();
    mDataSet.add(position, object);
    notifyItemInserted(position);
  }

  //</editor-fold>

  //<editor-fold desc="Inner classes">

  public class ViewHolder extends RecyclerView.ViewHolder {
    public ViewGroup rootView;

    public ImageView profileImage;


    public ViewHolder(View itemView) {
      super(itemView);
      rootView = (ViewGroup) itemView;
      profileImage = (ImageView) rootView.findViewById(R.id.rar_profile_image);

      rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A row that is leaving the strip, or not yet laid out, has no position; its tap is dropped.
          if (mCallbacks != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
            mCallbacks.OnItemClickListener(getItem(getAdapterPosition()), getAdapterPosition(), profileImage);
          }
        }
      });

      rootView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          if (mCallbacks != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
            mCallbacks.OnItemLongClickListener(getItem(getAdapterPosition()), getAdapterPosition());
            // The long press is consumed only when a callback exists and the row has a position;
            // otherwise returning false leaves it unhandled.
            return true;
          }
          return false;
        }
      });
    }
  }

  //</editor-fold>
}
