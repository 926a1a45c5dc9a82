package com.pelnoNex.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnoNex.activity.GlobalConstants;

/**
 * Sends the power-on signal (or another, such as "PUD"), with the last stored coordinates.
 */
public class PwonSignal {

    public static void sendPWONSignal(Context context, String messageType) {
        SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, 0);
        // Without stored coordinates, lat and lng go as empty strings. Status and interval are
        // always empty here.
        WebRequest.sendSignal(context, messageType, preferences.getString("currentLATTITUDE", ""),
                preferences.getString("currentLONGITUDE", ""), "", "");
    }
}
