package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings: the stand-in map draws no controls, it only keeps the settings. */
public final class UiSettings {

    private boolean zoomControlsEnabled;
    private boolean mapToolbarEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
