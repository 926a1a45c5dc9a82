package com.pelnoNex.net;

import android.content.Context;

/**
 * Sends the position of the logged-in user as a "PUD" signal.
 */
public class Update_locationCall {

    public static void sendUpdateSignal(Context context, double lat, double lng) {
        // The doubles go as text, so -0.12 is sent as "-0.12".
        WebRequest.sendSignal(context, "PUD", String.valueOf(lat), String.valueOf(lng), "", "");
    }
}
