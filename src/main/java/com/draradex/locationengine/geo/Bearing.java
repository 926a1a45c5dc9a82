package com.draradex.locationengine.geo;

import com.draradex.locationengine.core.tracking.model.GraphNode;
import com.draradex.locationengine.core.tracking.model.LatLng;

/**
 * bearing
 */
public final class Bearing {

    /**
     * Bearing to B from A
     *
     * @param node edge from a to b
     * @return the bearing from a -> b
     */
    public static double bearing(GraphNode node) {

        // Both endpoints are read in radians; the result is in radians within [-PI, PI] from
        // atan2.
        LatLng a = node.startNode;
        LatLng b = node.endNode;

        double y = Math.sin(b.lng - a.lng)
                * Math.cos(b.lat);
        double x = Math.cos(a.lat)
                * Math.sin(b.lat)
                - Math.sin(a.lat) * Math.cos(b.lat)
                * Math.cos(b.lng - a.lng);

        // atan2 takes (y, x), which gives 0 due north and a positive angle clockwise toward east.
        return Math.atan2(y, x);
    }

    /**
     * Penalty for turning
     *
     * @param a edge
     * @param b edge
     * @return penatly
     */
    public static double turnPenalty(GraphNode a, GraphNode b) {

        // transition b/w segments
        double angle = angleDifference(a, b);
        // Under 30 degrees there is no penalty, from 30 to 60 the cost is 1, and over 120 it is
        // 20. For 60 to 120 the sign picks the cost: 5 if positive, 10 if negative.
        double absAngle = Math.abs(angle);

        // thresholds in radians, roughly 30, 60 and 120 degrees
        if (absAngle < 0.5236) {
            return 0;
        } else if (absAngle < 1.0472) {
            return 1;
        } else if (absAngle > 2.0944) {
            return 20;
        } else if (angle > 0) {
            return 5;
        } else {
            return 10;
        }
    }

    /**
     * Average speed from segment length and segment duration
     *
     * @param a edge
     * @return average speed along the segment
     */
    public static double averageSpeed(GraphNode a) {

        double delTime = nodeWeight(a); // edge traversal time
        double speed = 0;
        // Zero or negative duration gives speed 0 and never divides by zero.
        if (delTime > 0) {
            speed = segmentLength(a) / delTime;
        }

        return speed;
    }

    /**
     * angle difference
     *
     * @param a segment
     * @param b segment
     * @return b/w -PI and PI
     */
    public static double angleDifference(GraphNode a, GraphNode b) {

        double bearingA = bearing(a);
        double bearingB = bearing(b);

        double diff = bearingB - bearingA;

        // Bearings lie in [-PI, PI], so one shift of 2*PI brings the difference back into range.
        // Example: 3.0 - (-3.0) = 6.0 becomes about -0.28.
        if (diff > Math.PI) {
            diff -= 2 * Math.PI;
        } else if (diff < -Math.PI) diff += 2 * Math.PI;

        return diff;
    }

    /**
     * Time to cross a segment
     *
     * @param a edge
     * @return seconds at the segment's speed
     */
    public static double nodeWeight(GraphNode a) {

        return segmentLength(a) / a.speed;
    }

    /**
     * segment length
     *
     * @param a edge
     * @return length in meters
     */
    public static double segmentLength(GraphNode a) {

        LatLng endA = a.endNode;
        LatLng endB = a.startNode;

        return GreatCircle.distance(endA, endB);
    }
}
