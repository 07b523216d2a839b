/*
 * Lists selected friends, each with a picture, a name and a delete button that removes that friend
 * from the adapter. Each row's child views are kept in a Holder stored as the row's tag. The
 * lookups therefore run only when a row is first inflated, and recycled rows reuse them.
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

import java.util.Collection;
import java.util.List;

public class SelectedFriendsListAdapter extends ArrayAdapter<FriendObject> {
	private static final int	ROW_FRIEND	= R.layout.row_selected_friend;

	public SelectedFriendsListAdapter(Context context, List<FriendObject> friends) {
		super(context, ROW_FRIEND, friends);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Holder holder;

		if (view == null) {
			// This is how you obtain a reference to the LayoutInflater
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(ROW_FRIEND, null);

			holder = new Holder();
			holder.image = ((ImageView) view.findViewById(R.id.rsf_icon));
			holder.name = ((TextView) view.findViewById(R.id.rsf_username));
			holder.delete = ((ImageView) view.findViewById(R.id.rsf_delete));
			view.setTag(holder);
		}
		else {
			holder = (Holder) view.getTag();
		}

		// The delete listener is set again on each bind because a reused row now shows a different
		// friend. The captured listElement is the friend that gets removed.
		final FriendObject listElement = getItem(position);
		if (listElement != null) {
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelectedFriendsListAdapter.this.remove(listElement);
				}
			});

			// These null checks let a layout leave out the image or the name view without failing.
			if (holder.image != null) {
				// Image
				PicassoUtils.load(getContext(), listElement.getImageUri(),
						holder.image,
						null, R.drawable.no_fb_img, true);
			}
			if (holder.name != null) {
				// Username
				holder.name.setText(listElement.getName());
			}
		}

		return view;
	}

	private class Holder {

		ImageView	delete, image;

		TextView	name;

	}

	@Override
	public void addAll(Collection<? extends FriendObject> collection) {
		super.addAll(collection);
	}

}
