package com.draradex.locationengine.geo;

public final class AngleUtil {

    /**
     * Only inputs outside [-PI, PI] are shifted, by whole turns of 2*PI.
     */
    public static double wrapAngle(double l) {
        if (l > Math.PI) {
            l -= Math.floor((l - -Math.PI) / (2 * Math.PI)) * (2 * Math.PI);
        } else if (l < -Math.PI) {
            l += Math.floor((Math.PI - l) / (2 * Math.PI)) * (2 * Math.PI);
        }
        return l;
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

        double gamma = -x * x / (2 * sig * sig);

        return gamma;
    }
}
