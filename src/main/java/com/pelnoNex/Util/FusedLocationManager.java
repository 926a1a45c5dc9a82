/*
 * Keeps one location reader per process, built on the application context so it holds no screen;
 * later calls refresh it through getLocation.
 */
package com.pelnoNex.Util;

import android.content.Context;

import com.pelnoNex.net.GPSTracker;

/**
 * The app's one location reader. Each getInstance reads the newest fix.
 */
public class FusedLocationManager extends GPSTracker {
    private static FusedLocationManager instance;

    private FusedLocationManager(Context context) {
        super(context);
    }

    /**
     * Synchronized, so threads racing on the first call build only one reader.
     */
    public static synchronized FusedLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new FusedLocationManager(context.getApplicationContext());
        } else {
            instance.getLocation();
        }
        return instance;
    }
}
