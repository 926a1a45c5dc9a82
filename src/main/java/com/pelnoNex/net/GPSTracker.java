package com.pelnoNex.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last known fix of the GPS provider, or of the network provider when GPS has none.
 * Latitude and longitude are 0.0 while there is no fix.
 */
public class GPSTracker {
    private Context context;
    Location location;

    public GPSTracker(Context context) {
        this.context = context;
        // Reads once, at construction. The getters return that fix until getLocation is called
        // again.
        getLocation();
    }

    public Location getLocation() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Last known only: no new fix is requested, so the fix may be old or absent.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // Without the location permission there is no fix.
            e.printStackTrace();
        }
        return location;
    }

    public double getLatitude() {
        return location == null ? 0.0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0.0 : location.getLongitude();
    }
}
