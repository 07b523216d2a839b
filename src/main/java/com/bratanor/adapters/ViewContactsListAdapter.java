/*
 * Shows a read-only list of contacts, each row with a display name and a tile of the contact's
 * initials, and no delete control. A row is inflated only when no recycled view is given, and the
 * child views are looked up on every call.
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
import com.bratanor.socialreminder.R;
import com.bratanor.utils.Utils;

import java.util.ArrayList;

/**
 * Same as SelectContactsListAdapter but not editable. Used to VIEW a list of contacts.
 * 
 */
public class ViewContactsListAdapter extends ArrayAdapter<ContactObject> {
	private static final int			ROW_CONTACT_LAYOUT_ID	= R.layout.row_view_contact;
	/**
	 * The same list given to ArrayAdapter, read here by position for the names.
	 */
	private ArrayList<ContactObject>	values;

	public ViewContactsListAdapter(Context context, ArrayList<ContactObject> values) {
		super(context, ROW_CONTACT_LAYOUT_ID, values);
		this.values = values;
	}

	public ArrayList<ContactObject> getValues() {
		return values;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(ROW_CONTACT_LAYOUT_ID, null);
		}

		// Display Name
		TextView displayName = (TextView) view.findViewById(R.id.rvc_display_name);
		displayName.setText(values.get(position).getDisplayName());

		// Image
		ImageView image = (ImageView) view.findViewById(R.id.rvc_image);
		// Uses 20 dp text, larger than the 16 dp in the editable contact list, in bold white upper
		// case on the contact card background colour.
		TextDrawable textDrawable = TextDrawable
				.builder()
				.beginConfig()
				.textColor(Color.WHITE)
				.useFont(Typeface.DEFAULT)
				.fontSize(Utils.convertDpToPixel(20))
				.bold()
				.toUpperCase()
				.endConfig()
				.buildRect(getItem(position).getInitials(),
						getContext().getResources().getColor(R.color.theme_contact_card_bg));
		image.setImageDrawable(textDrawable);

		return view;
	}
}
