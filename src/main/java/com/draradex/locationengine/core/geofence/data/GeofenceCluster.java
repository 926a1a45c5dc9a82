package com.draradex.locationengine.core.geofence.data;

import com.draradex.geo.BoundingBox;
import com.draradex.locationengine.model.LocationFix;

import java.io.Serializable;
import java.util.ArrayList;

public final class GeofenceCluster implements Serializable {

    public double weight;

    public long timestamp;

    public double minDistance = Double.MAX_VALUE;

    public double maxDistance = Double.MIN_VALUE;

    public double totalDistance;

    /**
     * Gives the latitude of model.getCenter(14), and getCenterLongitude its longitude. Without a model
     * it gives Double.MAX_VALUE.
     */
    public final double getCenterLatitude() {
        if (model != null) {
            return model.getCenter(14).latitude;
        }
        return Double.MAX_VALUE;
    }

    public final double getCenterLongitude() {
        if (model != null) {
            return model.getCenter(14).longitude;
        }
        return Double.MAX_VALUE;
    }

    public BoundingBox model;
    public ArrayList<LocationFix> positions = new ArrayList<>();

    public GeofenceCluster() {
    }

    /**
     * Copies only timestamp and a new BoundingBox built from source.model. Weight, both distances and
     * positions keep their defaults, so positions starts empty.
     */
    public GeofenceCluster(GeofenceCluster source) {
        timestamp = source.timestamp;
        model = new BoundingBox(source.model);
    }

    /**
     * The positions field is public and can be set to null, so null counts as no positions.
     */
    public final int getPositionCount() {
        if (positions != null) {
            return positions.size();
        }
        return 0;
    }
}
