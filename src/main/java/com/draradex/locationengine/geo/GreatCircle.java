package com.draradex.locationengine.geo;

import com.draradex.locationengine.core.tracking.model.LatLng;

/**
 * Haversine formula
 */
public final class GreatCircle {

    /**
     * Sphere radius in meters, so distance() returns meters.
     */
    private static final double EARTH_RADIUS = 6372800;

    /**
     * Squared sine half angle
     *
     * @param angle angle in rads
     * @return squared sine of half the angle
     */
    private static double haversine(double angle) {
        // sin(a/2)^2 equals (1 - cos a) / 2 but keeps precision for small angles.
        double sinHalfAngle = Math.sin(angle / 2);
        return sinHalfAngle * sinHalfAngle;
    }

    /**
     * Distance on a sphere
     *
     * @param a point
     * @param b point
     * @return meters
     */
    public static double distance(LatLng a, LatLng b) {
        // Coordinates go straight into trig functions, so lat and lng must already be in radians.
        double distanceLat = b.lat - a.lat;
        double distanceLng = b.lng - a.lng;

        double angle =
                haversine(distanceLat) + Math.cos(a.lat)
                        * Math.cos(b.lat) * haversine(distanceLng);

        // The central angle is 2*asin(sqrt(h)); h must stay within [0, 1] or asin returns NaN.
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(angle));
    }

    /**
     * Derivative of distance with respect to pointA
     * <p/>
     * The derivative with respect to longitude is an approximation
     *
     * @param a point
     * @return 1d derivative for lat and lng
     */
    public static double[] distanceDerivative(LatLng a) {
        double dLng;
        double dLat = EARTH_RADIUS;

        // Step is in radians because distance() treats coordinates as radians.
        double eps = .000001;
        LatLng b = new LatLng(a.lat, a.lng + eps);
        double distance = GreatCircle.distance(a, b);

        // Finite difference along a line of latitude; at the poles cos(lat) is zero, so dLng tends
        // to zero.
        dLng = distance / eps;

        return new double[]{dLat, dLng};
    }
}
