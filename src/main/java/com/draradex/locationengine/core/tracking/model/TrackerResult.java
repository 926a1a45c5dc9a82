package com.draradex.locationengine.core.tracking.model;

import com.draradex.locationengine.model.LocationFix;

import java.util.List;

/**
 * A result of the tracker, in degrees: a fix as it came, or a point of a matched path. The result
 * published holds its points in routes, oldest first.
 */
public final class TrackerResult extends LocationFix {

    public List<TrackerResult> routes;

    public TrackerResult(final LocationFix fix) {
        super(fix);
        this.elapsedRealtimeNanos = fix.elapsedRealtimeNanos;
    }

    public TrackerResult(final PathSegment segment) {
        // startTime() turns nanoseconds into milliseconds, and position and bearing go from
        // radians to degrees.
        super(segment.startTime(), 3, segment.latitude(), segment.longitude(), segment.altitude,
                Math.toDegrees(segment.bearing), segment.speed, segment.accuracy);
        this.elapsedRealtimeNanos = segment.elapsedRealtimeNanos;
    }
}
