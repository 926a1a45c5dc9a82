package com.pelnoNex.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnoNex.Util.FusedLocationManager;
import com.pelnoNex.activity.GlobalConstants;

/**
 * Stores the current fix as "currentLATTITUDE"/"currentLONGITUDE", the coordinates the app falls
 * back on when a later read has no fix (0.0). Without a fix the stored ones stay.
 */
public class FusedLocation {

    public FusedLocation(Context context) {
        FusedLocationManager manager = FusedLocationManager.getInstance(context);
        if (manager.getLatitude() != 0.0) {
            SharedPreferences.Editor editor = context.getSharedPreferences(GlobalConstants.PREF_NAME, 0).edit();
            // Stored as strings, the form in which the signals send them.
            editor.putString("currentLATTITUDE", String.valueOf(manager.getLatitude()));
            editor.putString("currentLONGITUDE", String.valueOf(manager.getLongitude()));
            // commit() writes synchronously, so the coordinates are stored before the calling
            // service goes on.
            editor.commit();
        }
    }
}
