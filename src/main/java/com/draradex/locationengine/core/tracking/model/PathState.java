package com.draradex.locationengine.core.tracking.model;

import com.draradex.locationengine.model.LocationFix;

/**
 * A fix matched to a road segment, linked to the state matched for the fix before it on the most
 * likely path.
 */
public final class PathState {

    /**
     * state of the fix before on the most likely path; null where the path starts anew
     */
    public PathState previous;

    /**
     * route from the previous state's segment to this one's
     */
    public Route route;

    /**
     * segment matched, or null for a fix off every road
     */
    public final GraphNode node;

    public final LocationFix fix;

    /**
     * point matched on the segment, or the fix itself off every road
     */
    public final LatLng point;

    /**
     * from the fix to the point, in meters
     */
    public double distance;

    /**
     * from the start of the segment to the point, and from the point to its end, in meters
     */
    public double distanceBeforeNode;
    public double distanceAfterNode;

    /**
     * along the path, from where it starts, in meters
     */
    public double distanceFromStart;

    /**
     * log likelihood of the path up to this state
     */
    public double score;

    public PathState(final LocationFix fix, final GraphNode node, final LatLng point) {
        this.fix = fix;
        this.node = node;
        // Distances and score stay 0 until the matcher fills them in.
        this.point = point;
    }

    public boolean isDiscontinuous() {
        // The matcher also clears this link on the states of a fix once the next fix is matched,
        // so only the newest states keep their previous.
        return this.previous == null;
    }

    public double getDistanceBeforeNode() {
        return this.distanceBeforeNode;
    }

    public double getDistanceAfterNode() {
        return this.distanceAfterNode;
    }

    public double getDistanceFromStart() {
        return this.distanceFromStart;
    }

    /**
     * time of the fix, in nanoseconds
     */
    public Long getTimestamp() {
        // The fix time is in milliseconds; 1500 ms gives 1500000000 ns.
        return Long.valueOf(this.fix.timestamp * 1000000L);
    }

    public Double getSpeed() {
        return Double.valueOf(this.fix.speed);
    }

    public double timeSeconds() {
        // Milliseconds to seconds: 1500 ms gives 1.5.
        return this.fix.timestamp / 1000.0;
    }

    public double latitude() {
        return Math.toDegrees(this.point.lat);
    }

    public double longitude() {
        return Math.toDegrees(this.point.lng);
    }
}
