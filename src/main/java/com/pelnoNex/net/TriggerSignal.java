package com.pelnoNex.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnoNex.activity.GlobalConstants;

/**
 * Reports what triggered or ended an alert: the signal's type is the "Triggerfrom" value that the
 * caller has just stored. It carries the last stored coordinates.
 */
public class TriggerSignal {

    public static void sendTriggerSignal(Context context, String status, String interval) {
        SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, 0);
        // The type is read here, so the caller must commit "Triggerfrom" first. Otherwise the
        // previous type, or an empty one, is sent.
        WebRequest.sendSignal(context, preferences.getString("Triggerfrom", ""), preferences.getString("currentLATTITUDE", ""),
                preferences.getString("currentLONGITUDE", ""), status, interval);
    }
}
