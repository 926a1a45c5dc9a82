package com.draradex.locationengine.model;

import java.io.Serializable;

/**
 * Mutable location fix, similar to android Location.
 * <p/>
 * Provider codes: 0 network, 1 gps, 2 passive, 3 draradex.
 */
public class LocationFix implements Serializable {

    /**
     * when the fix was generated
     */
    public long timestamp;
    /**
     * Codes match providerCode(): 0 network, 1 gps, 2 passive, 3 draradex, and -1 for an unknown
     * name.
     */
    public int provider;  // see providerCode
    public double bearing;
    public double latitude;
    public double longitude;
    public double speed;
    public double accuracy;
    public double altitude;

    /**
     * Neither elapsedRealtimeNanos nor elapsedTime is set by any constructor, and they are left out
     * of equals, hashCode and toString.
     */
    public long elapsedRealtimeNanos;

    public long elapsedTime;

    public LocationFix() {
        this(0, 0, 0.0, 0.0, 0, 0, 0, 0);
    }

    public LocationFix(long timestamp,
                       int provider,
                       double latitude,
                       double longitude,
                       double altitude,
                       double bearing,
                       double speed,
                       double accuracy) {

        this.timestamp = timestamp;
        this.provider = provider;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.bearing = bearing;
        this.speed = speed;
        this.accuracy = accuracy;
    }

    /**
     * This copy constructor does not copy elapsedRealtimeNanos or elapsedTime, so both start at 0.
     */
    public LocationFix(LocationFix fix) {

        this(
                fix.timestamp,
                fix.provider,
                fix.latitude,
                fix.longitude,
                fix.altitude,
                fix.bearing,
                fix.speed,
                fix.accuracy
        );


    }

    /**
     * Gets the integer code for the given provider
     *
     * @param provider provider name as a String
     * @return the provider code, or -1 if the name is unknown
     */
    public static int providerCode(String provider) {

        int code = -1;

        if ("network".equals(provider)) {
            code = 0;
        } else if ("gps".equals(provider)) {
            code = 1;
        } else if ("passive".equals(provider)) {
            code = 2;
        } else if ("draradex".equals(provider)) {
            code = 3;
        } else {
            code = -1;
        }

        return code;
    }

    /**
     * Gets the name of the location provider from the int code
     *
     * @param providerCode provider code
     * @return the provider name, or the code as a String if it is unknown
     */
    public static String providerName(int providerCode) {

        // Unknown codes fall back to their decimal string, so -1 becomes "-1".
        String providerName = Integer.toString(providerCode);
        switch (providerCode) {
            case 0:
                providerName = "network";
                break;
            case 1:
                providerName = "gps";
                break;
            case 2:
                providerName = "passive";
                break;
            case 3:
                providerName = "draradex";
                break;
            default:
                break;
        }

        return providerName;
    }

    /**
     * Returns true if the provider is gps
     *
     * @return true if the provider code is gps
     */
    public final boolean isGps() {

        return provider == 1;
    }

    /**
     * Returns true if the provider is network
     *
     * @return true if the provider code is network
     */
    public final boolean isNetwork() {
        return provider == 0;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationFix that = (LocationFix) o;

        // The doubles are compared within 1e-4, so hashCode leaves them out: equal fixes hash
        // alike.
        if (Math.abs(that.accuracy - accuracy) > 1e-4) return false;
        if (Math.abs(that.altitude - altitude) > 1e-4) return false;
        if (Math.abs(that.speed - speed) > 1e-4) return false;
        if (Math.abs(that.latitude - latitude) > 1e-4) return false;
        if (Math.abs(that.longitude - longitude) > 1e-4) return false;
        if (Math.abs(that.bearing - bearing) > 1e-4) return false;
        // Timestamp and provider must match exactly.
        if (timestamp != that.timestamp) return false;
        if (provider != that.provider) return false;


        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + provider;
        return result;
    }

    @Override
    public String toString() {
        return "" +
                timestamp + ", " +
                provider + ", " +
                latitude + ", " +
                longitude + ", " +
                altitude + ", " +
                bearing + ", " +
                speed + ", " +
                accuracy + "";
    }
}
