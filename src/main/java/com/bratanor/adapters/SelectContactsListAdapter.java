/*
 * Shows the contacts chosen for the pending reminder; each row has a display name, an initials
 * tile and a delete button. Tapping delete removes that contact from the pending reminder and from
 * this adapter's list.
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
import com.bratanor.custom.objects.ContactObject;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.Utils;

import java.util.ArrayList;

public class SelectContactsListAdapter extends ArrayAdapter<ContactObject> {
	private static final int		ROW_CONTACT_LAYOUT_ID	= R.layout.row_contact;
	/**
	 * The same list handed to the ArrayAdapter constructor, read directly here for display names.
	 */
	private ArrayList<ContactObject>	values;

	public SelectContactsListAdapter(Context context, ArrayList<ContactObject> values) {
		super(context, ROW_CONTACT_LAYOUT_ID, values);
		this.values = values;
	}

	public ArrayList<ContactObject> getValues() {
		return values;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		// A recycled row is reused as it is, and only a missing one is inflated. The child lookups
		// below run on every call.
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(ROW_CONTACT_LAYOUT_ID, null);
		}

		ImageView deleteButton = (ImageView) view.findViewById(R.id.rc_button_delete);
		// The row position is stored on the button and read back when it is tapped, because a
		// recycled button may now belong to another row.
		deleteButton.setTag(position);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer position = (Integer) v.getTag();

				ContactObject listElement = getItem(position);

				// Remove contact from current pending reminder
				ReminderObject pendingReminder = ReminderObject.getPendingReminder();
				pendingReminder.removeFromFieldContacts(listElement);

				// ...and from the list
				remove(listElement);
			}
		});

		// Display Name
		TextView displayName = (TextView) view.findViewById(R.id.rc_display_name);
		displayName.setText(values.get(position).getDisplayName());

		// Image
		ImageView image = (ImageView) view.findViewById(R.id.rc_image);
		// Builds a rectangular tile showing the contact's initials in bold white upper case at 16
		// dp, on the contact card background colour.
		TextDrawable textDrawable = TextDrawable
				.builder()
				.beginConfig()
				.textColor(Color.WHITE)
				.useFont(Typeface.DEFAULT)
				.fontSize(Utils.convertDpToPixel(16))
				.bold()
				.toUpperCase()
				.endConfig()
				.buildRect(getItem(position).getInitials(),
						getContext().getResources().getColor(R.color.theme_contact_card_bg));
		image.setImageDrawable(textDrawable);

		return view;

	}
}
