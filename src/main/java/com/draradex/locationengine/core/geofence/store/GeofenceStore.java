package com.draradex.locationengine.core.geofence.store;

import com.draradex.locationengine.core.PropertyStore;
import com.draradex.locationengine.core.geofence.data.ClusterPoint;
import com.draradex.locationengine.core.geofence.data.PlaceKey;
import com.draradex.locationengine.core.geofence.data.TrackedPoint;
import com.draradex.locationengine.model.LocationFix;
import com.draradex.locationengine.route.codec.PlaceKeyParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the watched geofences and, for each, whether the device is inside it. The inside state
 * starts from the keys GeofenceState keeps under "ingressGeofenceKeys", so it survives a restart
 * of the engine along with the geofences the clients keep.
 */
public final class GeofenceStore {

    /**
     * A concurrent queue, whose iterators do not throw on concurrent change and support remove,
     * which update relies on.
     */
    public final Queue<TrackedPoint> trackedPoints = new ConcurrentLinkedQueue<TrackedPoint>();

    final Set<PlaceKey> inside = Collections.newSetFromMap(new ConcurrentHashMap<PlaceKey, Boolean>());

    public GeofenceStore(PropertyStore propertyStore) {
        List<PlaceKey> keys = PlaceKeyParser.parse(propertyStore.getProperty("ingressGeofenceKeys"));
        // With no keys parsed, every geofence starts outside.
        if (keys != null) {
            inside.addAll(keys);
        }
    }

    /**
     * Watches these geofences from now on. One already watched keeps its state and takes the
     * changes of its new copy; one no longer given is dropped.
     */
    public void update(List<TrackedPoint> points) {
        Map<PlaceKey, TrackedPoint> given = new HashMap<PlaceKey, TrackedPoint>();
        for (TrackedPoint point : points) {
            // Of points sharing a key, the last one given wins.
            given.put(point.getKey(), point);
        }
        for (Iterator<TrackedPoint> it = trackedPoints.iterator(); it.hasNext(); ) {
            TrackedPoint kept = it.next();
            // Each match is removed from given, so only geofences new to the store are left for
            // the addAll below.
            TrackedPoint point = given.remove(kept.getKey());
            if (point != null) {
                // The kept object stays, with its last breach; only the new copy's changes pass to
                // it.
                point.copyChangesTo(kept);
            } else {
                it.remove();
                // A dropped geofence loses its inside state, so if given again later it starts
                // outside.
                inside.remove(kept.getKey());
            }
        }
        // A new geofence counts as inside only when its key came from the saved keys.
        trackedPoints.addAll(given.values());
    }

    /**
     * Measures the fix against every geofence, with an ingress band of 0.25 sigma and the given
     * egress band, and returns them all. A geofence gets ingress when the fix is inside it and the
     * device was not, egress when the fix is outside it and the device was inside; the new state
     * is kept and set on its breach.
     */
    public Queue<TrackedPoint> evaluate(LocationFix fix, double nSigmaEgress) {
        Queue<TrackedPoint> points = new LinkedList<TrackedPoint>();
        for (TrackedPoint point : trackedPoints) {
            PlaceKey key = point.getKey();
            boolean wasInside = inside.contains(key);
            ClusterPoint breach = new ClusterPoint(point, fix, 0.25, nSigmaEgress);
            point.breach = breach;
            // Ingress and egress fire only on a change of side; a fix that leaves the device where
            // it was reports neither.
            point.ingress = breach.ingress && !wasInside;
            point.egress = breach.egress && wasInside;
            if (point.ingress) {
                inside.add(key);
            } else if (point.egress) {
                inside.remove(key);
            }
            // Holds the state after this fix, even when neither breach fired.
            breach.inside = inside.contains(key);
            points.add(point);
        }
        return points;
    }

    public boolean isInside(TrackedPoint point) {
        return inside.contains(point.getKey());
    }

    public void markInside(TrackedPoint point) {
        inside.add(point.getKey());
    }

    public void markOutside(TrackedPoint point) {
        inside.remove(point.getKey());
    }

    /**
     * Gives the last breach measured for the geofence, or null for one the store no longer
     * watches.
     */
    public ClusterPoint getPoint(PlaceKey key) {
        // A linear scan; the first geofence with an equal key gives the answer.
        for (TrackedPoint point : trackedPoints) {
            if (point.getKey().equals(key)) {
                return point.breach;
            }
        }
        return null;
    }
}
