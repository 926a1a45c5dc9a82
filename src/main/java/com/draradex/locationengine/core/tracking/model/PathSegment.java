package com.draradex.locationengine.core.tracking.model;

import com.draradex.locationengine.geo.Bearing;

/**
 * A point of a matched path: a matched state, or a junction passed on the route to it. Position
 * and bearing are in radians.
 */
public final class PathSegment extends LatLng {

    public final double altitude;
    public final double speed;
    public final double bearing;
    public final double accuracy;
    public final double distance;

    /**
     * in nanoseconds
     */
    public final Long timestamp;

    /**
     * of the fix, for a matched state
     */
    public long elapsedRealtimeNanos;

    public PathSegment(final double lat, final double lng, final double altitude, final double speed,
            final double bearing, final double accuracy, final double distance, final Long timestamp) {
        super(lat, lng);
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.accuracy = accuracy;
        this.distance = distance;
        this.timestamp = timestamp;
    }

    /**
     * Off every road, the point and its bearing are the fix's own.
     */
    public PathSegment(final PathState state) {
        // A segment's bearing is already in radians; the fix's is in degrees and is converted.
        this(state.point.lat, state.point.lng, state.fix.altitude, state.fix.speed,
                state.node != null ? Bearing.bearing(state.node) : Math.toRadians(state.fix.bearing),
                state.fix.accuracy, state.distanceFromStart, state.getTimestamp());
        // Not final and set only here, so points built from raw values keep 0.
        this.elapsedRealtimeNanos = state.fix.elapsedRealtimeNanos;
    }

    /**
     * in milliseconds
     */
    public long startTime() {
        // Nanoseconds to milliseconds; 1500000000 ns gives 1500 ms, and a null timestamp reads as
        // 0.
        return this.timestamp != null ? this.timestamp / 1000000L : 0L;
    }

    public double latitude() {
        return Math.toDegrees(this.lat);
    }

    public double longitude() {
        return Math.toDegrees(this.lng);
    }
}
