/*
 * Feeds a RecyclerView with reminder rows kept in a sorted order: activated reminders first, and
 * within each group the most recently updated first. Rows are inflated in onCreateViewHolder and
 * filled in onBindViewHolder. The add, update, remove and selection methods change the shared list
 * and then tell the RecyclerView which positions changed. A long tap always toggles a row's
 * selection; a plain tap toggles it only in action mode and otherwise goes to the registered
 * callbacks. Selected reminders sit in a separate list and are matched back to rows by equality
 * through indexOf and contains.
 */
package com.bratanor.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanor.interfaces.RecyclerRemindersCallbacks;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.AddressUtils;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.DateUtils;
import com.bratanor.utils.PicassoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RemindersRecyclerAdapter extends
		RecyclerView.Adapter<RemindersRecyclerAdapter.ViewHolder> {
	private static final String				TAG								= RemindersRecyclerAdapter.class
			.getSimpleName();
	private static final int				ROW_REMINDER_LAYOUT_ID			= R.layout.row_reminder;

	/**
	 * Shared by every instance. The first holder built while the value is still below zero fills
	 * it with the default colour of its trigger description text.
	 */
	public static int						mDefaultTextViewColor			= -1;

	private boolean							mIsInActionMode					= false;
	/**
	 * Reminders picked while in action mode. Bound rows show the selection overlay for these, and
	 * equality decides membership.
	 */
	private ArrayList<ReminderObject>		mActionModeSelectedReminders	= new ArrayList<ReminderObject>();

	// Callback to activity
	private RecyclerRemindersCallbacks		mCallbacks;
	Context									mContext;
	List<ReminderObject>					mDataSet;

	/**
	 * Looks up the row's child views once per inflated row. Its tap handlers read the holder's
	 * position at click time, so a recycled row acts on whichever reminder it now shows.
	 */
	public class ViewHolder
			extends RecyclerView.ViewHolder {
		public ImageView	image;
		public ImageView	imageSelected;
		public TextView		name;
		public TextView		summary;

		public ImageView	triggerTypeIcon;
		public TextView		triggerDescription;

		public ImageView	activatedIcon;
		public ViewGroup	rootView;

		public ViewHolder(View v) {
			super(v);
			rootView = (ViewGroup) v;

			name = (TextView) rootView.findViewById(R.id.rr_username);
			image = (ImageView) rootView.findViewById(R.id.rr_user_image);
			imageSelected = (ImageView) rootView.findViewById(R.id.rr_user_image_selected);

			summary = (TextView) rootView.findViewById(R.id.rr_summary);
			activatedIcon = (ImageView) rootView.findViewById(R.id.rr_activated_icon);
			triggerTypeIcon = (ImageView) rootView.findViewById(R.id.rr_trigger_type_icon);
			triggerDescription = (TextView) rootView.findViewById(R.id.rr_trigger_description);

			if (mDefaultTextViewColor < 0) {
				mDefaultTextViewColor = triggerDescription.getTextColors().getDefaultColor();
			}

			// regular click
			rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int adapterPosition = getAdapterPosition();
					// A row that is leaving the list has no position, and its tap is dropped.
					if (adapterPosition == RecyclerView.NO_POSITION) {
						return;
					}

					if (mIsInActionMode) {
						toggleReminderSelectedState(getItem(adapterPosition), adapterPosition);
					}
					else if (mCallbacks != null) {
						mCallbacks.OnItemClickListener(getItem(adapterPosition), adapterPosition, ViewHolder.this.image);
					}

				}
			});

			// long click
			rootView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					int adapterPosition = getAdapterPosition();
					if (adapterPosition == RecyclerView.NO_POSITION) {
						return true;
					}

					// The toggle always happens. Only outside action mode are the callbacks also
					// told of the long tap.
					toggleReminderSelectedState(getItem(adapterPosition), adapterPosition);
					if (!mIsInActionMode && mCallbacks != null) {
						mCallbacks.OnItemLongClickListener(getItem(getAdapterPosition()), getAdapterPosition());
					}
					return true;
				}
			});

		}
	}

	public RemindersRecyclerAdapter(Context context, List<ReminderObject> myDataSet) {
		mContext = context;
		mDataSet = myDataSet;
	}

	public Context getContext() {
		return mContext;
	}

	public void setRecyclerCallbacks(RecyclerRemindersCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	// Refresh the location reminders once the connection is back
	public void notifyConnectionRestored() {
		// indexOf gives the first equal reminder's row. Each redraw runs onBindViewHolder again,
		// which reloads the address text through AddressUtils.
		for (ReminderObject ro : mDataSet) {
			if (ro.isLocationReminder())
				notifyItemChanged(mDataSet.indexOf(ro));
		}
	}

	public void setActionModeState(boolean state) {
		mIsInActionMode = state;
		// Leaving action mode drops the whole selection and redraws those rows without the
		// overlay.
		if (!state) {
			cancelSelectedReminders();
		}
	}

	public ArrayList<ReminderObject> getSelectedReminders() {
		// A shallow copy: callers may change the returned list without touching the adapter's
		// selection, though the reminders in it are the same objects.
		return (ArrayList<ReminderObject>) mActionModeSelectedReminders.clone();
	}

	public void cancelSelectedReminders() {

		// this is done in 2 phases in order to avoid a concurrent
		// modification exception (trying to modify the collection while
		// it's being browsed)
		// so- maintain a list of selected indexes
		ArrayList<Integer> selectedIndexList = new ArrayList<Integer>();
		for (ReminderObject selectedReminder : mActionModeSelectedReminders) {
			selectedIndexList.add(mDataSet.indexOf(selectedReminder));
		}

		// empty the selected list
		mActionModeSelectedReminders.clear();

		// notify the ui
		for (Integer selectedIndex : selectedIndexList) {
			notifyItemChanged(selectedIndex);
		}
	}

	public void deleteSelectedReminders() {
		// The index is looked up afresh for each reminder because every removal shifts the later
		// rows up by one.
		for (ReminderObject selectedReminder : mActionModeSelectedReminders) {
			remove(mDataSet.indexOf(selectedReminder));
		}

		mActionModeSelectedReminders.clear();
	}

	// Change the selected state of the reminder
	private void toggleReminderSelectedState(ReminderObject reminder, int adapterPosition) {
		// Removing the last selected reminder tells the callbacks that the selection is now empty;
		// adding one never calls back. The row is redrawn afterwards so its overlay matches.
		if (mActionModeSelectedReminders.contains(reminder)) {
			mActionModeSelectedReminders.remove(reminder);

			if (mActionModeSelectedReminders.size() == 0 && mCallbacks != null) {
				mCallbacks.OnEmptySelectionInActionMode();
			}
		}
		else {// <- not selected already
			mActionModeSelectedReminders.add(reminder);
		}

		notifyItemChanged(adapterPosition);
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RemindersRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(ROW_REMINDER_LAYOUT_ID, parent, false);

		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RemindersRecyclerAdapter.ViewHolder holder,
			int position) {
		// Every part of the row is set on each bind, because holders are reused for other
		// reminders and old values would otherwise stay visible.
		ReminderObject reminder = getItem(position);

		// * trigger summary/contact message
		String reminderSummary = reminder.getFieldSummary();
		holder.summary
				.setText(TextUtils.isEmpty(reminderSummary) ? ""
						: reminderSummary);

		// * trigger info - location / time + icon
		if (reminder.getFieldTrigger() == ReminderObject.Trigger.LOCATION.getValue()) {

			AddressUtils.addressToTextViewLoader(holder.triggerDescription,
					reminder.getFieldTriggerLocation());

			// Trigger is a location one
			holder.triggerTypeIcon.setImageResource(R.drawable.ic_icon_marker_blue);
		}
		else {
			// Trigger is a time one
			holder.triggerTypeIcon.setImageResource(R.drawable.ic_icon_clock_blue);

			CharSequence friendlyTime = DateUtils.getFriendlyDate(reminder
					.getFieldTriggerTime());

			holder.triggerDescription.setText(friendlyTime);
		}

		// * Image selected
		if (mIsInActionMode && isSelected(reminder)) {
			holder.imageSelected.setVisibility(View.VISIBLE);
		}
		else {
			holder.imageSelected.setVisibility(View.GONE);
		}

		// * sender image
		PicassoUtils.load(getContext(), reminder.getFieldSenderImageUri(),
				holder.image,
				null, R.drawable.no_fb_img, true);

		// SRC mode replaces the icon background's colour entirely: the accent colour for activated
		// reminders, the deactivated colour otherwise.
		if (reminder.isReminderActivated()) {
			// Activated
			holder.triggerTypeIcon
					.getBackground()
					.setColorFilter(
							ContextCompat.getColor(holder.triggerTypeIcon.getContext(),
									R.color.theme_accent),
							PorterDuff.Mode.SRC);
		}
		else {
			// Deactivated
			holder.triggerTypeIcon
					.getBackground()
					.setColorFilter(
							ContextCompat.getColor(holder.triggerTypeIcon.getContext(),
									R.color.theme_reminder_deactivated_color), PorterDuff.Mode.SRC);
		}

		// INVISIBLE, unlike GONE, keeps the icon's space in the row layout.
		holder.activatedIcon.setVisibility(View.INVISIBLE);

		// * sender name
		holder.name.setText(reminder.getFieldSenderName());
	}

	private boolean isSelected(ReminderObject reminder) {
		return mActionModeSelectedReminders.contains(reminder);
	}

	// Return the size of your reminders list dataset (invoked by the layout
	// manager)
	@Override
	public int getItemCount() {
		return mDataSet.size();
	}

	/**
	 * Works out where a new reminder would land without touching the real list. It copies the
	 * list, adds the reminder, sorts the copy with RemindersComparator and reads the index. An
	 * empty list gives 0, and a reminder already present gives its current index. Example: with
	 * rows [activated X, deactivated Y], a new activated reminder updated after X sorts to index
	 * 0.
	 */
	private int getFuturePosition(ReminderObject reminderObject) {
		int position = 0;

		// If there's an object already, find out where the object will land
		// after being added and sorted in the list
		if (!CollectionUtils.isEmpty(mDataSet)) {
			List<ReminderObject> newDataSet = new ArrayList<ReminderObject>(mDataSet);

			// Currently "reminderObject" is not in the list (it's a new object)
			if (!newDataSet.contains(reminderObject)) {
				newDataSet.add(reminderObject);
				Collections.sort(newDataSet, new RemindersComparator());
			}

			position = newDataSet.indexOf(reminderObject);
		}

		return position;
	}

	public ReminderObject getItem(int position) {
		return mDataSet.get(position);
	}

	/**
	 * Inserts the reminder at its sorted position and returns that position. If an equal reminder
	 * is already in the list, it returns -1 and changes nothing.
	 */
	public int add(ReminderObject aReminderObject) {
		int toPosition;
		if (mDataSet.contains(aReminderObject)) {
			toPosition = -1;
		}
		else {
			toPosition = getFuturePosition(aReminderObject);
			mDataSet.add(toPosition, aReminderObject);
			notifyItemInserted(toPosition);
		}

		return toPosition;
	}

	/**
	 * Inserts at the given index without sorting, so the caller decides whether the order still
	 * holds.
	 */
	public void add(int at, ReminderObject aReminderObject) {
		mDataSet.add(at, aReminderObject);
		notifyItemInserted(at);
	}

	/**
	 * Sorts the whole list, so every row may have moved and the whole set is reported changed.
	 */
	public void addAll(Collection<ReminderObject> aReminderObjects) {
		mDataSet.addAll(aReminderObjects);

		// re-sort the list
		Collections.sort(mDataSet, new RemindersComparator());
		notifyDataSetChanged();
	}

	/**
	 * The index must lie within the list; the row removal is then animated.
	 */
	public void remove(int at) {
		mDataSet.remove(at);
		notifyItemRemoved(at);
	}

	// Remove the reminder with the given object id
	public void removeReminderById(String rid) {
		// Returning right after the removal stops at the first match and ends the for-each loop
		// before it steps over the changed list.
		for (ReminderObject reminderObject : mDataSet) {
			if (reminderObject.getObjectId().equals(rid)) {
				remove(mDataSet.indexOf(reminderObject));
				return;
			}
		}
	}

	/**
	 * Replaces the stored equal reminder, re-sorts, reports a move from the old index to the new
	 * one, and returns the new index. Example: deactivating A in [A active, B active, C inactive],
	 * with A updated after C, sorts to [B, A, C], a move from 0 to 1.
	 */
	public int update(ReminderObject reminderObject) {
		int from = mDataSet.indexOf(reminderObject);
		int to;

		if (from != -1) {
			mDataSet.set(from, reminderObject);
			notifyItemChanged(from);
		}

		// re-sort the list
		Collections.sort(mDataSet, new RemindersComparator());

		to = mDataSet.indexOf(reminderObject);
		notifyItemMoved(from, to);

		return to;
	}

	// Change the state of a reminder's activation
	public void setReminderActivatedById(String reminderId, boolean state) {
		if (CollectionUtils.isEmpty(mDataSet)) {
			return;
		}

		// Matches on getFieldId, whereas removeReminderById matches on getObjectId. Activation is
		// a sort key, so update moves the row into its new group.
		for (int i = 0; i < mDataSet.size(); i++) {
			ReminderObject reminderObject = mDataSet.get(i);
			if (reminderObject.getFieldId().equals(reminderId)) {
				reminderObject.setIsActivatedAbstractField(state);
				update(reminderObject);

				// id is a unique one
				return;
			}
		}

	}

	public void clear() {
		mDataSet.clear();
		notifyDataSetChanged();
	}

	/**
	 * Puts activated before deactivated reminders. Within the same state, it negates
	 * Date.compareTo so the later updatedAt comes first. Example: two activated reminders updated
	 * at times 1 and 2 sort as [2, 1], and any activated one precedes any deactivated one.
	 */
	private static class RemindersComparator
			implements Comparator<ReminderObject> {

		public int compare(ReminderObject object1, ReminderObject object2) {
			if (object1.isReminderActivated() && object2.isReminderActivated()
					|| (!object1.isReminderActivated() && !object2.isReminderActivated())) {
				Date updatedAt1 = object1.getUpdatedAt();
				Date updatedAt2 = object2.getUpdatedAt();
				return updatedAt1.compareTo(updatedAt2) * -1;
			}
			else if (object1.isReminderActivated()) {
				return -1;
			}

			return 1;

		}
	}
}
