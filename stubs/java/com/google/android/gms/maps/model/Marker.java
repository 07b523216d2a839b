package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps' Marker: a position on the stand-in map, which keeps its markers in a list. */
public final class Marker {

    private final List<Marker> markers;
    private LatLng position;

    public Marker(List<Marker> markers, LatLng position) {
        this.markers = markers;
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
        markers.remove(this);
    }
}
