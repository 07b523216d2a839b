/*
 * Shows location suggestions, each row with the creator's name and profile image, the location
 * name, its address and a permissions marker. A Holder stored in the row's tag keeps the lookups
 * for recycled rows. The address text is filled by AddressUtils from the location, and the
 * creator's image URL comes from FacebookUtils. The marker's background depends on whether the
 * location's ACL allows public read.
 */
package com.bratanor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanor.parse.objects.LocationObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.AddressUtils;
import com.bratanor.utils.FacebookUtils;
import com.bratanor.utils.PicassoUtils;
import com.parse.ParseACL;

import java.util.ArrayList;

public class LocationSuggestionsListAdapter extends ArrayAdapter<LocationObject> {
    private static final int ROW_SUGGESTION_LAYOUT_ID = R.layout.row_location_item;

    private final ArrayList<LocationObject> values;

    public LocationSuggestionsListAdapter(Context context, ArrayList<LocationObject> values) {
        super(context, R.layout.row_location_item, values);
        this.values = values;
    }

    public ArrayList<LocationObject> getValues() {
        return values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are looked up only when a row is first inflated; recycled rows get their Holder
        // back from the tag.
        Holder holder;
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_location_item, null);

            holder = new Holder();
            holder.mUserName = (TextView) convertView.findViewById(R.id.rli_username);
            holder.mLocationName = (TextView) convertView.findViewById(R.id.rli_location_name);
            holder.mLocationAddress = (TextView) convertView.findViewById(R.id.rli_address);
            holder.mUserImage = (ImageView) convertView.findViewById(R.id.rli_image);
            holder.mPermissions = (ImageView) convertView.findViewById(R.id.rli_permissions);

            convertView.setTag(holder);
        }

        holder = (Holder) convertView.getTag();

        LocationObject locationObj = getItem(position);
        holder.mUserName.setText(locationObj.getCreatorName());
        holder.mLocationName.setText(locationObj.getLocationName());
        AddressUtils.addressToTextViewLoader(holder.mLocationAddress, locationObj.getLocation());

        // Falls back to the no_fb_img drawable while the creator's image loads or when it cannot
        // be loaded.
        PicassoUtils.load(getContext(), FacebookUtils.getImageUrl(locationObj.getCreatorId()), holder.mUserImage, null, R.drawable.no_fb_img, true);

        ParseACL parseACL = locationObj.getACL();
        // A location with no ACL is treated as publicly readable.
        boolean isPublicReadable = parseACL != null ? parseACL.getPublicReadAccess() : true;

        // Green marks a publicly readable location and blue a restricted one.
        holder.mPermissions.setBackgroundResource(isPublicReadable ? R.drawable.card_green_rect_selector : R.drawable.card_blue_rect_selector);

        return convertView;
    }

    private class Holder {
        TextView mUserName;
        TextView mLocationName;
        TextView mLocationAddress;
        ImageView mUserImage;
        ImageView mPermissions;
    }
}
