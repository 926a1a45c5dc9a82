package com.draradex.locationengine.geo;

public final class AngleUtil {

    /**
     * Only inputs outside [-PI, PI] are shifted, by whole turns of 2*PI.
     */
    public static double wrapAngle(double angle) {
        if (angle > Math.PI) {
            angle -= Math.floor((angle - -Math.PI) / (2 * Math.PI)) * (2 * Math.PI);
        } else if (angle < -Math.PI) {
            angle += Math.floor((Math.PI - angle) / (2 * Math.PI)) * (2 * Math.PI);
        }
        return angle;
    }

    /**
     * Exponent of a gaussian function
     *
     * @param x   value to be squared (dist)
     * @param sig the sigma of the distribution
     * @return the exponent -x^2 / (2 sigma^2), or 0 if sigma is close to zero
     */
    public static double gaussianExponent(double x, double sig) {

        // A sigma this small would make the exponent huge or divide by zero, so 0 is returned
        // instead.
        if (sig < .00001) return 0;

        return -x * x / (2 * sig * sig);
    }
}
