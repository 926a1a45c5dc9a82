package com.pelnoNex.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelnoNex.activity.GlobalConstants;
import com.pelnoNex.activity.RedAlertActivate;

/**
 *  Broadcast receiver which counts screen on / screen off events caused by power button presses.
 *  After 3 or 5 quick presses, depending on the press detection level set, it opens the red alert screen.
 */
public class SOSBroadcastReceiver extends BroadcastReceiver {
    protected static final long TWO_SEC = 2000;
    protected static final long THREE_SEC = 3000;
    protected static final long ONE_SEC = 1000;
    private static final int MILLIS_PER_SEC = 1000;

    protected static final int TRIGGER_THRESHOLD = 5;
    /**
     * Static fields keep the press count across broadcasts within the same process.
     */
    protected static boolean triggerInProgress = false;
    private static long lastTriggerTime = 0;
    protected static int triggerCounter = 0;
    int pressesToTrigger = TRIGGER_THRESHOLD, screen = 0, pressWindow = 2 * MILLIS_PER_SEC;
    int detectstatus;
    SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, 0);
            // If parsing fails, pressesToTrigger keeps whatever value this instance already had,
            // at first the five presses of TRIGGER_THRESHOLD.
            detectstatus = Integer.parseInt(preferences.getString("pressdetectedlevel", ""));

            if (detectstatus == 0) {
                pressesToTrigger = 3;
            } else {
                pressesToTrigger = TRIGGER_THRESHOLD;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (intent.getAction().contains("android.intent.action.SCREEN_ON")) {
            if (!triggerInProgress) {

                checkAndCreateAlert(context);
                screen = 1;
            }

        } else if (intent.getAction().contains("android.intent.action.SCREEN_OFF")) {
            if (!triggerInProgress) {
                checkAndCreateAlert(context);
                screen = 2;
            }

        }

    }

    private void checkAndCreateAlert(Context context) {
        long now = System.currentTimeMillis();
        // The window is counted from the first event and is not extended. Events 2000 ms or more
        // after it start a new series.
        if (lastTriggerTime != 0 && (now - lastTriggerTime < pressWindow)) {
            triggerCounter++;
        } else {
            lastTriggerTime = now;
            triggerCounter = 1;
        }

        // The first event counts as 1, so with pressesToTrigger = 3 the alert fires on the third
        // screen event inside the window.
        if (triggerCounter == pressesToTrigger) {


            // While receivedstate is "1", no alert starts and the counter is not reset.
            if (!preferences.getString("receivedstate", "").equalsIgnoreCase("1")) {

                triggerInProgress = true;


                SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, 0);
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("redalert", "2");
                editor.putString("Triggerfrom", "SOS");
                editor.commit();


                Intent dialogIntent = new Intent(context,
                        RedAlertActivate.class);
                // Starting an activity from a receiver context requires a new task.
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.putExtra("timer", true);
                context.startActivity(dialogIntent);

                triggerInProgress = false;
                triggerCounter = 0;
            }
        }


    }

}
