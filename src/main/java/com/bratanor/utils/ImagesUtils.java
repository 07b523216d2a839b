/*
 * Supplies the map marker icons from drawable resources, a selected pin and a gold unselected pin.
 * BitmapDescriptorFactory needs the Maps SDK to be initialized before these methods are called.
 */
package com.bratanor.utils;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.bratanor.socialreminder.R;

public class ImagesUtils {

    public static BitmapDescriptor getSelectedReminerIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_pin_selected);
    }

    public static BitmapDescriptor getUnSelectedReminerIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_pin_gold);
    }
}
