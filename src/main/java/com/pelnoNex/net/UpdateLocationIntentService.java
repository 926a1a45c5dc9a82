package com.pelnoNex.net;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

/**
 * Started by the alarm that login sets: refreshes the stored position and sends it, then sets the
 * alarm again for the next update 15 minutes later.
 */
public class UpdateLocationIntentService extends IntentService {

    public UpdateLocationIntentService() {
        super("UpdateLocationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new FusedLocation(this);
        PwonSignal.sendPWONSignal(this, "PUD");

        // 15 minutes: 1 × 15 × 60000 = 900000 ms.
        int interval = 1 * 15 * 60000;
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The same request code and intent every time, so the new alarm replaces any pending one
        // rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, UpdateLocationIntentService.class), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // RTC_WAKEUP counts in wall-clock time and wakes the device. setExactAndAllowWhileIdle
            // also fires during Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        }
    }
}
