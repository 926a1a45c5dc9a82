package com.pelnoNex.Util;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps SOSBroadcastReceiver registered for screen on / screen off while it runs: those two
 * broadcasts only reach a receiver registered at run time.
 */
public class SOSService extends Service {
    private SOSBroadcastReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new SOSBroadcastReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered in onCreate and unregistered in onDestroy, once each for the life of the
        // service.
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service after killing it, and onCreate
        // registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // must stay paired with onCreate.
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
