package com.pelnoNex.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the amber timer counts down, so that Android keeps the app's process, and the countdown in it, when the screen is gone.
 */
public class AmberService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY: if the process is killed, Android restarts the service, with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
