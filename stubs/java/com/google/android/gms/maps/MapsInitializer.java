package com.google.android.gms.maps;

import android.content.Context;

/** Stand-in for Google Maps' MapsInitializer: nothing to set up. */
public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
