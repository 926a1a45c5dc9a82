/*
 * Classifies one location fix against one geofence as surely inside (ingress), surely outside
 * (egress) or neither. The constructor does all the work: it combines both accuracies into one
 * sigma, widens the center distance into ingress and egress bands of n sigmas, and tests those
 * bands against the radius. Results are final fields, except inside, which the store sets later.
 */
package com.draradex.locationengine.core.geofence.data;

import com.draradex.geo.GeoMath;
import com.draradex.locationengine.model.LocationFix;

import java.io.Serializable;

public final class ClusterPoint implements Serializable {

    public final TrackedPoint geofence;

    private final LocationFix position;

    public final double sigma0;

    public final double sigma1;

    /**
     * Holds the ingress band half-width in meters (the multiplier passed in times the combined
     * sigma), not the multiplier itself; nSigmaEgress likewise.
     */
    public final double nSigmaIngress;

    public final double nSigmaEgress;

    public final double distanceCenter;

    private final double distanceMinIngress;

    private final double distanceMaxIngress;

    private final double distanceMinEgress;

    private final double distanceMaxEgress;

    public final boolean ingress;

    public final boolean egress;

    public final double distance;

    /**
     * Whether the store holds the device inside the geofence after this fix; set by GeofenceStore.
     */
    public boolean inside;

    private long time;
    private double speed;

    public ClusterPoint(TrackedPoint geofence, LocationFix position, double nSigmaIngress, double nSigmaEgress) {
        this.geofence = geofence;
        this.position = position;

        /* thresholds */
        final double sigma0 = geofence.accuracy;
        final double sigma1 = position.accuracy;

        final double distanceCenter = GeoMath.haversineDistance(geofence.latitude, geofence.longitude, position.latitude, position.longitude);
        // Combines both accuracies as independent errors: geofence 30 and fix 40 give sigma 50.
        final double sigma = Math.sqrt(sigma0 * sigma0 + sigma1 * sigma1);
        final double nSigmaIngressValue = nSigmaIngress * sigma;
        final double nSigmaEgressValue = sigma * nSigmaEgress;

        final double distanceMinIngress = distanceCenter - nSigmaIngressValue;
        final double distanceMaxIngress = distanceCenter + nSigmaIngressValue;
        final double distanceMinEgress = distanceCenter - nSigmaEgressValue;
        final double distanceMaxEgress = distanceCenter + nSigmaEgressValue;
        final double radius = geofence.radius;

        /* endpoints */
        final boolean isIngress = distanceMaxIngress < radius || distanceMinIngress < 0;
        final boolean isEgress = distanceMinEgress > radius;

        /* distance by which the bound crosses the radius */
        double distance = 0.0;
        if (isIngress) {
            /* in distance bounds */
            if (distanceMaxIngress < radius) {
                distance = radius - distanceMaxIngress;
            }
        } else if (isEgress) {
            /* out of distance bounds */
            distance = distanceMinEgress - radius;
        }

        this.distanceCenter = distanceCenter;

        this.distanceMinIngress = distanceMinIngress;
        this.distanceMaxIngress = distanceMaxIngress;
        this.distanceMinEgress = distanceMinEgress;
        this.distanceMaxEgress = distanceMaxEgress;

        this.ingress = isIngress;
        this.egress = isEgress;

        this.distance = distance;

        this.sigma0 = sigma0;
        this.sigma1 = sigma1;

        this.nSigmaIngress = nSigmaIngressValue;
        this.nSigmaEgress = nSigmaEgressValue;
    }

    @Override
    public final String toString() {
        return "ModelGeofenceBreachData{" +
            "geofence=" + geofence +
            ", position=" + position +
            ", sigma0=" + sigma0 +
            ", sigma1=" + sigma1 +
            ", nSigmaIngress=" + nSigmaIngress +
            ", nSigmaEgress=" + nSigmaEgress +
            ", distanceCenter=" + distanceCenter +
            ", distanceMinIngress=" + distanceMinIngress +
            ", distanceMaxIngress=" + distanceMaxIngress +
            ", distanceMinEgress=" + distanceMinEgress +
            ", distanceMaxEgress=" + distanceMaxEgress +
            ", ingress=" + ingress +
            ", egress=" + egress +
            ", distance=" + distance +
            ", time=" + time +
            ", speed=" + speed +
            '}';
    }
}
