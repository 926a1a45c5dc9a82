/*
 * A location fix tagged with a geofence id and the queue of per-geofence breaches it produced.
 */
package com.draradex.locationengine.core.geofence.data;

import com.draradex.locationengine.model.LocationFix;

import java.util.Queue;

public final class LocationBatch extends LocationFix {

    public String geofenceId;

    public Queue<ClusterPoint> breaches;

    public LocationBatch(LocationFix location) {
        super(location);
    }
}
