package com.draradex.locationengine.math;

import com.draradex.geo.GeoMath;
import com.draradex.locationengine.model.LocationFix;

public final class LocationUtil
{
    /**
     * checks if two location fixes are different
     *
     * @param first  to compare
     * @param second to compare
     * @return true if different
     */
    public static boolean isDifferent(LocationFix first, LocationFix second)
    {
        // Both null counts as the same and one null as different. Then provider (by reference),
        // position and accuracy must all match.
        boolean same = (((first != null) && (second != null)) ||
                ((first == null) && (second == null)));

        if (same && (first != null) && (second != null)) {
            same = ((first.provider == second.provider) &&
                    (first.latitude == second.latitude) &&
                    (first.longitude == second.longitude) &&
                    (first.accuracy == second.accuracy));
        }

        return !same;
    }

    /**
     * checks if the 2nd location fix is a move and not just noise.
     */
    public static boolean isMoveBeyondNoise(LocationFix first, LocationFix second, long maxElapsedTime)
    {
        // Both fixes must be non-null unless both are null. Two nulls count as no move.
        boolean moving = false;

        if (isDifferent(first, second)) {
            long elapsedTime = (second.timestamp - first.timestamp);

            // Non-positive elapsed time, from equal or out-of-order timestamps, is never a move.
            if (elapsedTime > 0) {
                // A gap of maxElapsedTime or more counts as a move without checking distance.
                if (elapsedTime < maxElapsedTime) {
                    double lat1 = first.latitude;
                    double lon1 = first.longitude;

                    double lat2 = second.latitude;
                    double lon2 = second.longitude;

                    double displacement = GeoMath.haversineDistance(lat2, lon2, lat1, lon1);
                    double displacement2 = displacement * displacement;
                    double variance = (second.accuracy * second.accuracy) + (first.accuracy * first.accuracy);

                    // z² = d² / (σ1² + σ2²). With accuracies 30 and 40, 50 m gives z² = 1, which
                    // is a move. With zero variance the raw d² is used, so 1 m or more is a move.
                    double z2 = (variance > 0) ? displacement2 / variance : displacement2;

                    moving = !(z2 < 1);
                } else {
                    moving = true;
                }
            }
        }

        return moving;
    }

    /**
     * checks if a fix is better than the current one: newer by two minutes or more, more
     * accurate, or newer and not less accurate, or newer from the same provider and less accurate
     * by at most 200 m. A fix older by two minutes or more never is.
     */
    public static boolean isBetterLocation(LocationFix candidate, LocationFix current)
    {
        long timeDelta = candidate.timestamp - current.timestamp;
        if (timeDelta > 120000L) {
            return true;
        } else if (timeDelta < -120000L) {
            return false;
        }

        double accuracyDelta = candidate.accuracy - current.accuracy;
        boolean newer = timeDelta > 0;

        return (accuracyDelta < 0) ||
                (newer && accuracyDelta == 0) ||
                (newer && accuracyDelta <= 200 && candidate.provider == current.provider);
    }

    /**
     * checks if two positions are different
     *
     * @param first  to compare
     * @param second to compare
     * @return true if different
     */
    public static boolean isDifferentPosition(LocationFix first, LocationFix second)
    {
        // Compares position only, ignoring provider and accuracy.
        boolean same = (((first != null) && (second != null)) ||
                ((first == null) && (second == null)));

        if (same && (first != null) && (second != null)) {
            same = ((first.latitude == second.latitude) &&
                    (first.longitude == second.longitude));
        }

        return !same;
    }
}
