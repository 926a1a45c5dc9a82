/*
 * Holds one geofence's center, radius, accuracy and event code, plus state the engine attaches to
 * it. getKey builds and caches a PlaceKey from id and owner, and copyChangesTo pushes changed
 * settings onto an existing instance and reports whether anything differed.
 */
package com.draradex.locationengine.core.geofence.data;

import java.io.Serializable;

public final class TrackedPoint implements Serializable {

    public String id;

    public String owner;

    public double latitude;

    public double longitude;

    public int radius;

    /**
     * Read by BreachEvent.fromCode; values other than 0, 1 or 2 make that lookup throw.
     */
    public int event;

    public double accuracy; // sigma

    public long timestamp;

    public long duration;

    public boolean ingress;

    public boolean egress;

    public ClusterPoint breach;

    private PlaceKey key;

    public TrackedPoint() {
        timestamp = System.currentTimeMillis();
    }

    public TrackedPoint(String id, double latitude, double longitude, int radius, int event) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.event = event;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Built once and cached, so later changes to id or owner do not change the returned key; a
     * null or blank id or owner throws NullPointerException before anything is cached.
     */
    public final PlaceKey getKey() {
        if (key == null) {
            if (id == null || id.trim().length() == 0) {
                throw new NullPointerException("id");
            }
            if (owner == null || owner.trim().length() == 0) {
                throw new NullPointerException("owner");
            }
            key = new PlaceKey(id, owner);
        }
        return key;
    }

    /**
     * Copies only the six location and settings fields that differ; id, owner, timestamp, flags
     * and breach stay untouched. Returns true if any field changed, e.g. a new radius alone counts
     * 1.
     */
    public final boolean copyChangesTo(TrackedPoint target) {
        int count = 0;
        if (latitude != target.latitude) {
            target.latitude = this.latitude;
            count++;
        }
        if (longitude != target.longitude) {
            target.longitude = this.longitude;
            count++;
        }
        if (radius != target.radius) {
            target.radius = this.radius;
            count++;
        }
        if (event != target.event) {
            target.event = this.event;
            count++;
        }
        if (accuracy != target.accuracy) {
            target.accuracy = this.accuracy;
            count++;
        }
        if (duration != target.duration) {
            target.duration = this.duration;
            count++;
        }
        return count > 0;
    }

    @Override
    public final String toString() {
        return "ModelGeofenceData{" +
            "id='" + id + '\'' +
            ", latitude=" + latitude +
            ", longitude=" + longitude +
            ", radius=" + radius +
            ", event=" + event +
            ", accuracy=" + accuracy +
            ", timestamp=" + timestamp +
            ", duration=" + duration +
            ", owner='" + owner + '\'' +
            '}';
    }
}
