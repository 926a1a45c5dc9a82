package com.draradex.locationengine.core.service.model;

import com.draradex.locationengine.core.tracking.model.LatLng;

/**
 * A road node: its id and position, given in radians; the getters give degrees, as the geom
 * database keeps them.
 */
public class Node extends LatLng {

    public final long id;

    /**
     * lat and lng must be in radians. For example, a lat of π/4 reads back as 45.0 degrees.
     */
    public Node(final long id, final double lat, final double lng) {
        super(lat, lng);
        this.id = id;
    }

    public double getLatitude() {
        return Math.toDegrees(this.lat);
    }

    public double getLongitude() {
        return Math.toDegrees(this.lng);
    }
}
