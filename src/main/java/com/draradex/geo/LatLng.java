/*
 * Holds a latitude and longitude in degrees as nullable Doubles; GeoMath fills them, and
 * BoundingBox.getCenter returns one.
 */
package com.draradex.geo;

import java.io.Serializable;

public final class LatLng implements Serializable {

    public Double latitude;
    public Double longitude;

    public LatLng() {
        super();
    }

    @Override
    public final String toString() {
        return "LatLng [latitude=" + this.latitude + ", longitude=" + this.longitude + "]";
    }

}
