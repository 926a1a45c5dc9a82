package com.draradex.locationengine.core.tracking.model;

/**
 * A point on the earth, in radians, as the great circle and bearing helpers take it.
 */
public class LatLng {

    /**
     * Not degrees: a fix's position goes through Math.toRadians first.
     */
    public double lat;
    public double lng;

    public LatLng(final double lat, final double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
