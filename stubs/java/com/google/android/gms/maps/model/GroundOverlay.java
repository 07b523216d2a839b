package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' GroundOverlay: an image of width x height metres centred on a position, never drawn. */
public final class GroundOverlay {

    private static final double EARTH_RADIUS_M = 6371009.0;

    private LatLng position;
    private float width;
    private float height;

    public GroundOverlay(GroundOverlayOptions options) {
        position = options.getLocation();
        width = options.getWidth();
        height = options.getHeight();
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setDimensions(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Treats the image as a flat rectangle centred on the position. For example, a height of 2000
     * m gives about ±0.009° of latitude, and the longitude spread grows by 1/cos(latitude).
     */
    public LatLngBounds getBounds() {
        double dLat = Math.toDegrees(height / 2 / EARTH_RADIUS_M);
        double dLng = Math.toDegrees(width / 2 / (EARTH_RADIUS_M * Math.cos(Math.toRadians(position.latitude))));
        return new LatLngBounds(new LatLng(position.latitude - dLat, position.longitude - dLng),
                new LatLng(position.latitude + dLat, position.longitude + dLng));
    }
}
